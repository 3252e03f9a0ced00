// Stand-in for a BMC's Redfish service, answering from the SimulatedBmc of the node's address.
package ni.redfishlib;

import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import ni.ipmilib.SimulatedBmc;

/**
 * Redfish monitoring of a node: inventory, health, system event log and BMC clock.
 */
public class RedfishInstance implements NodeMonitoring {

    private final SimulatedBmc bmc;
    private final String user;
    private final String password;

    public RedfishInstance(String address, String user, String password) {
        this.bmc = SimulatedBmc.of(address);
        this.user = user;
        this.password = password;
    }

    /** True when the BMC offers Redfish and takes the node's credentials. */
    public boolean connect() {
        return bmc != null && bmc.flag("redfish") && bmc.accepts(user, password);
    }

    public NodeCapabilities getCapabilities() {
        NodeCapabilities caps = new NodeCapabilities();
        caps.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
        caps.addCapability(NodeCapabilityType.SEL_LOG_CAPABILITY);
        return caps;
    }

    @Override
    public void getHealthData(NodeCommEventHandler nceh) {
        nceh.handleEvent(bmc.redfishMap("health."), null);
    }

    @Override
    public void getInventoryInformationMeasurement(NodeCommEventHandler nceh) {
        nceh.handleEvent(bmc.redfishMap("inventory."), null);
    }

    @Override
    public void getSelLogEntryList(NodeCommEventHandler nceh) {
        nceh.handleEvent(bmc.selEntries(), null);
    }

    /** The entries from end - range up to end. */
    @Override
    public void getTimeLimitedSelLogEntryList(NodeCommEventHandler nceh, ZonedDateTime dcmEndTimeStamp,
            Long timeRangeSec) {
        nceh.handleEvent(bmc.selEntries().subMap(dcmEndTimeStamp.minusSeconds(timeRangeSec),
                dcmEndTimeStamp.plusNanos(1)), null);
    }

    @Override
    public void getEntityTimeStamp(NodeCommEventHandler nceh) {
        nceh.handleEvent(ZonedDateTime.now(ZoneOffset.UTC), null);
    }
}
