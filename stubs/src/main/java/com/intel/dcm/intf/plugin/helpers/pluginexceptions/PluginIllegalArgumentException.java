// Replaces DCM's PluginIllegalArgumentException.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/**
 * Signals an illegal argument or call.
 */
public class PluginIllegalArgumentException extends Exception {

    public PluginIllegalArgumentException(String message) {
        super(message);
    }
}
