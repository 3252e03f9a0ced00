// Replaces DCM's Lenovo OEM command library.
package ni.lenovolib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import ni.ipmilib.IpmiInterface;
import ni.ipmilib.SimulatedBmc;

/**
 * Lenovo OEM requests for the licence data, in its two command forms.
 */
public class LenovoCommands {

    private final IpmiInterface ipmi;

    public LenovoCommands(IpmiInterface ipmi) {
        this.ipmi = ipmi;
    }

    public void getLicenseData(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        getLicenseData2(handler);
    }

    public void getLicenseData2(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        if (handler == null) {
            throw new PluginIllegalArgumentException("The event handler is null");
        }
        ipmi.send(handler, SimulatedBmc::licenseData);
    }
}
