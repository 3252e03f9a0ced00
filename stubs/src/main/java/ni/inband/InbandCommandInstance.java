// Stand-in for DCM's in-band link to a node's operating system over SSH; it opens no SSH session.
package ni.inband;

import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

/**
 * The in-band link of a node: up for a known operating system type.
 */
public class InbandCommandInstance {

    private final InbandOSType osType;
    private volatile boolean connected;

    private InbandCommandInstance(InbandOSType osType) {
        this.osType = osType;
    }

    public static InbandCommandInstance createInstance(InbandOSType osType, String address, String user,
            String password) {
        return new InbandCommandInstance(osType);
    }

    /** Connects; answers the handler only when notify is set. */
    public void connect(NodeCommEventHandler handler, boolean notify) {
        connected = osType != InbandOSType.UNKNOW;
        if (notify) {
            handler.handleEvent(connected, connected ? null : new PluginCommunicationException("Unknown OS type"));
        }
    }

    /** MONITORING_NODE_CPU_UTIL while connected. */
    public NodeCapabilities getNodeCapabilities() {
        NodeCapabilities caps = new NodeCapabilities();
        if (connected) {
            caps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
        }
        return caps;
    }
}
