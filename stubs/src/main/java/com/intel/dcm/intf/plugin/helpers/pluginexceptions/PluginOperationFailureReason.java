// Replaces DCM's reasons of a failed operation.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/**
 * Why an operation failed.
 */
public enum PluginOperationFailureReason {
    WRONG_PRECONFIG_CONNECTOR, CAPABILITY_NOT_SUPPORTED, WRONG_VERSION
}
