// Replaces DCM's kinds of property options.
package com.intel.dcm.intf.plugin.helpers;

/**
 * Kinds of options a plug-in property carries.
 */
public enum OptionType {
    MANDATORY, UNIQUE, DEFAULT, HIDDEN, ACCESS_MODE, SELECTION, INTERNAL
}
