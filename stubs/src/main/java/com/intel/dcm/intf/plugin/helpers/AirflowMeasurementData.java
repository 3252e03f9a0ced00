// Replaces DCM's airflow measurement.
package com.intel.dcm.intf.plugin.helpers;

/**
 * An airflow measurement.
 */
public class AirflowMeasurementData {
    public int currentValue;
    public int minValue;
    public int maxValue;
    public int avgValue;
}
