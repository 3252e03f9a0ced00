// Replaces DCM's set of node capabilities.
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;
import java.util.Set;

/**
 * A set of capabilities.
 */
public class NodeCapabilities {

    private final Set<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

    public void addCapability(NodeCapabilityType type) {
        capabilities.add(type);
    }

    public void addCapabilities(NodeCapabilities other) {
        capabilities.addAll(other.capabilities);
    }

    public boolean isCapabilitySupported(NodeCapabilityType type) {
        return capabilities.contains(type);
    }
}
