// Replaces DCM's operating system types for in-band access.
package com.intel.dcm.intf.plugin.helpers;

/**
 * Operating system of a node reached in-band, with its property value.
 */
public enum InbandOSType {
    UNKNOW(""), WINDOWS("Windows"), LINUX("Linux"), XEN("Xen"), ESX("ESX");

    private final String value;

    InbandOSType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
