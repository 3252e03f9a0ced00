// Replaces DCM's base of the system information handlers.
package nm20plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;

import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Base of a system information handler: the information being gathered.
 */
public abstract class Nm20GetSysInfoHandler extends Nm15HandlerBase {

    protected NodeSysInfo nodeSysInfo;

    public Nm20GetSysInfoHandler(NodeCommEventHandler externalEventHandler, Nm15Commands nm15Commands) {
        super(externalEventHandler, nm15Commands);
    }
}
