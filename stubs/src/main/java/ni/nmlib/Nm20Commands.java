// Replaces DCM's Node Manager 2.0 commands: domains, policies and statistics.
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ni.ipmilib.IpmiInterface;

/**
 * Node Manager 2.0 requests per power domain, and the policy ids this node uses.
 */
public class Nm20Commands extends Nm15Commands {

    public int policyIdShift;
    public byte hpioPowerStatisticsPolicyId;
    public byte nm30_powerStatisticsPolicyId;
    private volatile boolean globalPolicyEverSet;
    private volatile boolean pin;
    private final Map<Byte, Boolean> globalStatistics = new ConcurrentHashMap<>();

    public Nm20Commands(IpmiInterface ipmi) {
        super(ipmi);
    }

    public void getNodeManagerCapabilities(byte trigger, byte domainId, NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> bmc.nmCapabilities(domainId, trigger));
    }

    /** Enables or disables power control: flag 0 global, 1 the domain, 2 the policy. */
    public void enableDisableNodeMangerPolicy(boolean enable, byte flag, byte policyId, byte domainId,
            NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> bmc.enableNmControl(flag, domainId, policyId, enable));
    }

    public void setNodeManagerPolicy(byte policyId, boolean enable, int limit, byte trigger, int correctionMs,
            int statsPeriodSecs, int actions, byte domainId, NodeCommEventHandler handler) {
        // Trigger and actions are ignored in this stub, so nmPolicy never reports them, whereas a
        // Node Manager Set Policy request carries both.
        ipmi.send(handler, bmc -> bmc.setNmPolicy(domainId, policyId, enable, limit, correctionMs, statsPeriodSecs));
    }

    public void resetNodeManagerStatistics(boolean global, byte policyId, byte domainId, NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> bmc.resetStatistics(domainId));
    }

    /** Records whether the domain's statistics are global ones. */
    public void setGlobalStatistics(byte domainId, boolean global) {
        globalStatistics.put(domainId, global);
    }

    /** Records whether the platform limiting scope is PIN based. */
    public void setPin(boolean pin) {
        this.pin = pin;
    }

    public boolean isGlobalPolicyEverSet() {
        return globalPolicyEverSet;
    }

    public void setGlobalPolicyEverset() {
        globalPolicyEverSet = true;
    }

    public void shiftPolicyId(byte shift) {
        policyIdShift += shift;
    }

    /** The statistics policy id of a domain: the HPIO one for domain 4, else the NM 3.0 one, shifted. */
    public byte getPowerStatisticsPolicyId(byte domainId) {
        return (byte) ((domainId == 4 ? hpioPowerStatisticsPolicyId : nm30_powerStatisticsPolicyId) + policyIdShift);
    }
}
