package fenrenia;

/**
 * Enum of phases implementing the activities for building IPMI session
 */
enum ConnectPhase {
	/**
	 * Reordering these constants changes their ordinal() values and values() order.
	 */
	CONNECT,
	GET_NODE_CAPABILITIES,
	GET_BMC_CAPABILITIES,
	ENABLE_NM,
	GET_LICENSE_DATA,
	GET_LICENSE_DATA2,
	GET_MODEL,
	CHECK_TMM_KEY,
	GET_NM_VERSION,
	CHECK_UNSUPPORTED_MODEL,
	DISCONNECT
}
