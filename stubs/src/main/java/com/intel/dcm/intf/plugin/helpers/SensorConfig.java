// Replaces DCM's description of an SDR sensor.
package com.intel.dcm.intf.plugin.helpers;

/**
 * A sensor of the node's SDR.
 */
public class SensorConfig {
    public String sensorName;
    public String unit;
}
