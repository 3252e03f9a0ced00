// Replaces DCM's keys of the context DCM hands to a node.
package com.intel.dcm.intf.plugin;

/**
 * Keys of the node context: the pre-configured model and connector.
 */
public enum PluginContextKey {
    MODEL, CONNECTOR
}
