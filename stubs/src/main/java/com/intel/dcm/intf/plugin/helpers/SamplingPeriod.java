// Replaces DCM's sampling period range.
package com.intel.dcm.intf.plugin.helpers;

/**
 * Range of a sampling period in seconds.
 */
public class SamplingPeriod {
    public int minVal;
    public int maxVal;
}
