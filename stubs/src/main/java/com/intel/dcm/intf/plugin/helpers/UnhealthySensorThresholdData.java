// Replaces DCM's health threshold of a sensor.
package com.intel.dcm.intf.plugin.helpers;

/**
 * The healthy range of a sensor's reading.
 */
public class UnhealthySensorThresholdData {
    public String sensorName;
    public int lowerThreshold;
    public int upperThreshold;
}
