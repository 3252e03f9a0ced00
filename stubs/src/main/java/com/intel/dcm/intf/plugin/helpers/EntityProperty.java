// Replaces DCM's names of node properties.
package com.intel.dcm.intf.plugin.helpers;

/**
 * Names of the properties of a managed entity.
 */
public enum EntityProperty {
    BMC_ADDRESS, BMC_PORT, BMC_USER, BMC_PASSWORD, BMC_KEY, BMC_MAC_ADDRESS, PLATFORM_ID, DEVICE_TYPE,
    DEVICE_MODEL, REQUESTED_TIMEOUT, IPMI_CIPHER_SUITE, ASSET_TAG, USER_DEFINED_TAG, TMM_LICENSE,
    MAX_POWER_DRAW, BMC_GUID, FIRMWARE_VERSION, MGMT_CONSOLE_URL, MGMT_PROCESSOR_TYPE, HARD_CAPPING,
    EFFICIENT_LOWER_LIMIT
}
