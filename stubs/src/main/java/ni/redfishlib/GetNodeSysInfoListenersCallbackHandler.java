// Replaces DCM's Redfish callback that passes a node's system information on.
package ni.redfishlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/**
 * Passes the system information answer on to the next handler.
 */
public class GetNodeSysInfoListenersCallbackHandler implements NodeCommEventHandler {

    private final NodeCommEventHandler next;

    public GetNodeSysInfoListenersCallbackHandler(RedfishInstance redfish, NodeCommEventHandler next) {
        this.next = next;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        return next.handleEvent(result, e);
    }
}
