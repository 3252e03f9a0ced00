// Replaces DCM's PluginUnsupportedOperationException.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/**
 * Signals a job the node or plug-in does not support.
 */
public class PluginUnsupportedOperationException extends PluginIllegalArgumentException {

    public PluginUnsupportedOperationException(String message) {
        super(message);
    }
}
