// Replaces DCM's Node Manager 1.5 commands: requests to the NM firmware behind a node's IPMI interface.
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.IpmiInterface;

/**
 * Node Manager requests and the NM state of a node; each request answers its handler through the IPMI interface.
 */
public class Nm15Commands {

    protected final IpmiInterface ipmi;
    private volatile boolean connectionState;
    private volatile NodeCapabilities ipmiNodeCapabilities = new NodeCapabilities();
    private volatile String nmVersion = "";
    private volatile boolean nmSupportsThermalStats = true;
    private volatile String model = "";

    public Nm15Commands(IpmiInterface ipmi) {
        this.ipmi = ipmi;
    }

    public IpmiInterface getIpmiInstance() {
        return ipmi;
    }

    public String getBmcIp() {
        return ipmi.getIp();
    }

    public boolean getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(boolean connectionState) {
        this.connectionState = connectionState;
    }

    public NodeCapabilities getIpmiNodeCapabilities() {
        return ipmiNodeCapabilities;
    }

    public void setIpmiNodeCapabilities(NodeCapabilities ipmiNodeCapabilities) {
        this.ipmiNodeCapabilities = ipmiNodeCapabilities;
    }

    /** Whether the SDR holds the Node Manager record, which locates the ME. */
    public boolean scanNmSdr() {
        return ipmi.hasNmSdrRecord();
    }

    /** Without an NM SDR record: the ME sits at its default address, so ask it for its version there. */
    public void getNmMEConfig(NodeCommEventHandler handler) {
        getNodeManagerVersion(handler);
    }

    public void getNodeManagerVersion(NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> bmc.nmVersion());
    }

    public String getNmVersion() {
        return nmVersion;
    }

    public void setNmVersion(String nmVersion) {
        this.nmVersion = nmVersion;
    }

    public boolean getIsNmSupportsThermalStats() {
        return nmSupportsThermalStats;
    }

    public void setIsNmSupportsThermalStats(boolean supported) {
        this.nmSupportsThermalStats = supported;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /** Capabilities of the platform domain for a policy trigger. */
    public void getNodeManagerCapabilities(byte trigger, NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> bmc.nmCapabilities(0, trigger));
    }
}
