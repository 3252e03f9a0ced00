// Replaces DCM's IMM/XClarity OEM command library.
package ni.immlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import ni.ipmilib.IpmiInterface;
import ni.ipmilib.SimulatedBmc;

/**
 * IMM OEM requests: BMC capabilities and enabling Node Manager.
 */
public class ImmCommandExecutor {

    private final IpmiInterface ipmi;

    public ImmCommandExecutor(IpmiInterface ipmi) {
        this.ipmi = ipmi;
    }

    public void getBmcCapabilities(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        send(handler, SimulatedBmc::bmcCapabilities);
    }

    public void enableNM(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        send(handler, SimulatedBmc::enableNm);
    }

    private void send(NodeCommEventHandler handler, IpmiInterface.Request request) throws PluginIllegalArgumentException {
        if (handler == null) {
            throw new PluginIllegalArgumentException("The event handler is null");
        }
        ipmi.send(handler, request);
    }
}
