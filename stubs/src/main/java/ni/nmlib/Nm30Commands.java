// Replaces DCM's Node Manager 3.0 commands: statistics, policies, power range and CUPS.
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ni.ipmilib.IpmiInterface;

/**
 * Node Manager 3.0 requests, with the control policy each domain holds (id = domain + policy id shift).
 */
public class Nm30Commands extends Nm20Commands {

    public int nodeMinCorrectionTime;
    public int nodeMinAvgPeriodSecs;
    public PowerDrawRange nodePowerDrawRange = new PowerDrawRange();
    private final Map<Byte, ControlPolicy> controlPolicies = new ConcurrentHashMap<>();

    public Nm30Commands(IpmiInterface ipmi) {
        super(ipmi);
    }

    /** Statistics of a domain: mode 1 power, 4 airflow, 5 outlet temperature. */
    public void getNodeManagerStatistics(boolean global, byte policyId, byte mode, boolean perComponent, byte domainId,
            NodeCommEventHandler handler) {
        // The global flag, policy id and per-component flag are ignored and the simulated BMC
        // answers by mode and domain alone, whereas a Node Manager statistics request carries the
        // policy id to select per-policy statistics.
        ipmi.send(handler, bmc -> bmc.nmStatistics(mode, domainId));
    }

    public void getNodeManagerPolicy(byte policyId, byte domainId, NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> bmc.nmPolicy(domainId, policyId));
    }

    /** Removes a policy; removing the domain's control policy also forgets the cached one. */
    public void removeNodeManagerPolicy(byte policyId, byte domainId, NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> {
            Object answer = bmc.removeNmPolicy(domainId, policyId);
            if (policyId == domainId + policyIdShift) {
                controlPolicies.remove(domainId);
            }
            return answer;
        });
    }

    /** Sets the domain's control policy. */
    public void setAdvNodeManagerPolicy(int limit, byte trigger, int correctionMs, int statsPeriodSecs, int actions,
            byte domainId, boolean enable, NodeCommEventHandler handler) {
        setNodeManagerPolicy((byte) (domainId + policyIdShift), enable, limit, trigger, correctionMs, statsPeriodSecs,
                actions, domainId, handler);
    }

    public ControlPolicy getCurrentControlPolicy(byte domainId) {
        return controlPolicies.get(domainId);
    }

    public void setCurrentControlPolicy(byte domainId, ControlPolicy policy) {
        controlPolicies.put(domainId, policy);
    }

    public void getNodeManagerPowerRange(byte domainId, NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> bmc.nmPowerRange(domainId));
    }

    public void setNodeManagerPowerDrawRange(int min, int max, NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> bmc.setNmPowerDrawRange(min, max));
    }

    public void getNodeManagerCupsCapabilities(NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> bmc.cupsCapabilities());
    }

    public void setNodeManagerCupsConfiguration(byte period, boolean enable, NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> bmc.setCupsConfiguration(enable));
    }

    public void getNodeManagerCupsConfiguration(NodeCommEventHandler handler) {
        ipmi.send(handler, bmc -> bmc.cupsConfiguration());
    }
}
