// Replaces DCM's thermal measurement.
package com.intel.dcm.intf.plugin.helpers;

/**
 * A temperature measurement in degrees Celsius.
 */
public class ThermalMeasurementData {
    public int currentValue;
    public int minValue;
    public int maxValue;
    public int avgValue;
}
