// Replaces DCM's power statistics domains.
package com.intel.dcm.intf.plugin.helpers;

/**
 * Power domains of a node.
 */
public enum StatisticsDomainId {
    ENTIRE_PLATFORM, CPU, MEMORY, HPIO, DYNAMIC_CUPS_DATA
}
