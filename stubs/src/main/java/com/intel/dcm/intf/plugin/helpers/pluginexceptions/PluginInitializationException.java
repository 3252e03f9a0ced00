// Replaces DCM's PluginInitializationException.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/**
 * Signals a failed initialisation.
 */
public class PluginInitializationException extends Exception {

    public PluginInitializationException(String message) {
        super(message);
    }
}
