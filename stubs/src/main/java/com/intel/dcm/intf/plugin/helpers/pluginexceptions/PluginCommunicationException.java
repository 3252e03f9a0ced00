// Replaces DCM's PluginCommunicationException.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/**
 * Signals a failed communication with the node.
 */
public class PluginCommunicationException extends Exception {

    public PluginCommunicationException(String message) {
        super(message);
    }
}
