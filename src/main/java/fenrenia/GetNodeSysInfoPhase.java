package fenrenia;

/**
 * Enum of phases implementing the activities for reading node system information
 */
enum GetNodeSysInfoPhase {
	/**
	 * Reordering these constants changes their ordinal() values and values() order.
	 */
	GET_MAC_ADDRESS, GET_DEVICE_MODEL, GET_PRODUCT_SERIAL, GET_USER_DEFINED_TAG, GET_SYSTEM_GUID, GET_MGMT_CONSOLE_URL
}
