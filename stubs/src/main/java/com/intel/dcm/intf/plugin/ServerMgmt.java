// Replaces DCM's server management interface, which this connector does not offer.
package com.intel.dcm.intf.plugin;

/**
 * Management of a server entity; the connector returns none.
 */
public interface ServerMgmt {
}
