// Replaces DCM's PluginOperationFailedException.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/**
 * Signals an operation the node refused or failed, with an optional reason.
 */
public class PluginOperationFailedException extends Exception {

    private final PluginOperationFailureReason reason;

    public PluginOperationFailedException(String message) {
        this(message, null);
    }

    public PluginOperationFailedException(String message, PluginOperationFailureReason reason) {
        super(message);
        this.reason = reason;
    }

    public PluginOperationFailureReason getOperationFailureReason() {
        return reason;
    }
}
