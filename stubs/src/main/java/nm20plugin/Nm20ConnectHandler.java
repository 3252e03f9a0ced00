// Replaces DCM's base of the connect handlers.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.IpmiInterface;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Base of a connect handler: the node's IPMI interface and the reason a connect failed.
 */
public abstract class Nm20ConnectHandler extends Nm15HandlerBase {

    protected IpmiInterface ipmiInterface;
    protected PluginOperationFailedException failedException;

    public Nm20ConnectHandler(NodeCommEventHandler externalEventHandler, Nm15Commands nm15Commands) {
        super(externalEventHandler, nm15Commands);
        this.ipmiInterface = nm15Commands.getIpmiInstance();
    }
}
