// Replaces DCM's power on/off state of a node.
package com.intel.dcm.intf.plugin.helpers;

/**
 * Whether the system is on, and whether it holds a TMM licence.
 */
public class SystemOnStatusData {
    public boolean isSystemOn;
    public boolean isLicensed;
}
