// Replaces DCM's power control policy.
package com.intel.dcm.intf.plugin.helpers;

/**
 * A power limiting policy; two policies are equal when their limits are.
 */
public class ControlPolicy {

    private int limit;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ControlPolicy && ((ControlPolicy) other).limit == limit;
    }

    @Override
    public int hashCode() {
        return limit;
    }
}
