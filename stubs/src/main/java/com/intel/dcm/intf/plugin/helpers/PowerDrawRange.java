// Replaces DCM's power draw range.
package com.intel.dcm.intf.plugin.helpers;

/**
 * Power draw range of a node or domain in watts.
 */
public class PowerDrawRange {
    public int minPowerDraw;
    public int maxPowerDraw;
    public int efficientPowerDraw;
}
