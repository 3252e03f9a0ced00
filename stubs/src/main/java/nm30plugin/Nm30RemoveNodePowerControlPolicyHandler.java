// Replaces DCM's NM 3.0 handler that removes a domain's power control policy.
package nm30plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Removes the control policy of a domain (policy id = domain + policy id shift).
 */
public class Nm30RemoveNodePowerControlPolicyHandler extends Nm15HandlerBase {

    private final Nm30Commands nm30Commands;
    private final byte domainId;

    public Nm30RemoveNodePowerControlPolicyHandler(NodeCommEventHandler eventHandler, Nm30Commands nm30Commands,
            byte domainId) {
        super(eventHandler, nm30Commands);
        this.nm30Commands = nm30Commands;
        this.domainId = domainId;
    }

    @Override
    public int start() {
        nm30Commands.removeNodeManagerPolicy((byte) (domainId + nm30Commands.policyIdShift), domainId, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        return externalEventHandler.handleEvent(null, e);
    }
}
