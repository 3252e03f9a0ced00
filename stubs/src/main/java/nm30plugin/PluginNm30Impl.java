// Replaces DCM's Node Manager 3.0 node: node settings, session, Redfish link and the jobs subclasses hand on.
package nm30plugin;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.inband.InbandCommandInstance;
import ni.ipmilib.BasePlugin;
import ni.ipmilib.IpmiInterface;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;
import ni.nmlib.Nm30Commands;
import ni.redfishlib.RedfishInstance;

import nm20plugin.Nm20Config;

/**
 * A managed NM 3.0 node: its DCM properties, its NM commands over its own IPMI interface, and the domain
 * jobs a vendor node hands on.
 */
public abstract class PluginNm30Impl extends BasePlugin implements NodeMgmt {

    public static byte domainId_0 = 0;
    public static byte domainId_1 = 1;
    public static byte domainId_2 = 2;

    public Nm15Commands nmCommands = new Nm30Commands(new IpmiInterface());
    public String bmcIp;
    protected int RMCP_PORT;
    protected int timeout;
    protected String userName;
    protected String password;
    protected String bmcKey;
    protected String ipmiCipherSuite;
    public String inbandAddress = "";
    public String inbandUser = "";
    public String inbandPassword = "";
    public String inbandOsType = "";
    public InbandCommandInstance inbandCommand;
    protected RedfishInstance redfishInstance;
    protected boolean enableInventoryRedfishMonitoring = Nm20Config.enableInventoryRedfishMonitoring;
    public final AtomicBoolean setPolicyInProcessing = new AtomicBoolean(false);
    /** Sampling period of the dynamic CUPS data, in seconds. */
    private volatile int cupsSamplingPeriod;

    @Override
    public boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException {
        bmcIp = nodeProperties.getProperty(EntityProperty.BMC_ADDRESS.toString());
        if (bmcIp == null) {
            throw new PluginIllegalArgumentException("The property BMC_ADDRESS is missing");
        }
        RMCP_PORT = Integer.parseInt(nodeProperties.getProperty(EntityProperty.BMC_PORT.toString(), "623").trim());
        timeout = Integer.parseInt(nodeProperties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString(), "3").trim());
        userName = nodeProperties.getProperty(EntityProperty.BMC_USER.toString());
        password = nodeProperties.getProperty(EntityProperty.BMC_PASSWORD.toString());
        bmcKey = nodeProperties.getProperty(EntityProperty.BMC_KEY.toString());
        ipmiCipherSuite = nodeProperties.getProperty(EntityProperty.IPMI_CIPHER_SUITE.toString(), "AUTO");
        inbandAddress = nodeProperties.getProperty("INBAND_ADDRESS", "");
        inbandUser = nodeProperties.getProperty("INBAND_USERNAME", "");
        inbandPassword = nodeProperties.getProperty("INBAND_PASSWORD", "");
        inbandOsType = nodeProperties.getProperty("INBAND_OS_TYPE", "");
        return true;
    }

    /** Connects the node's Redfish service and answers its capabilities, or none when it is not there. */
    protected void connectRedfish(NodeCommEventHandler nceh) {
        RedfishInstance redfish = new RedfishInstance(bmcIp, userName, password);
        redfishInstance = redfish.connect() ? redfish : null;
        nceh.handleEvent(redfishInstance == null ? new NodeCapabilities() : redfish.getCapabilities(), null);
    }

    @Override
    public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        nmCommands.setConnectionState(false);
        nmCommands.getIpmiInstance().disconnect(nceh);
    }

    /** This node runs no timer task of its own. */
    protected void closeTimerTask() {
    }

    @Override
    public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        byte domain = switch (domainId) {
            case CPU -> domainId_1;
            case MEMORY -> domainId_2;
            case HPIO -> 4;
            default -> -1;
        };
        if (domain < 0) {
            unsupported(nceh, "getNodePowerDrawRange", domainId);
            return;
        }
        ((Nm20Commands) nmCommands).getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domain,
                (result, e) -> {
                    if (e != null) {
                        return nceh.handleEvent(null, e);
                    }
                    byte[] data = ((IpmiPayloadResponse) result).getAddData();
                    PowerDrawRange range = new PowerDrawRange();
                    range.maxPowerDraw = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 4);
                    range.minPowerDraw = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 6);
                    range.efficientPowerDraw = -1;
                    return nceh.handleEvent(range, null);
                });
    }

    @Override
    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        if (domainId != StatisticsDomainId.DYNAMIC_CUPS_DATA) {
            unsupported(nceh, "setPowerSamplingPeriodEx", domainId);
        } else if (samplingPeriod < 0 || samplingPeriod > 3600) {
            nceh.handleEvent(null, new PluginOperationFailedException("The sampling period is out of range!"));
        } else {
            cupsSamplingPeriod = samplingPeriod;
            nceh.handleEvent(null, null);
        }
    }

    @Override
    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        unsupported(nceh, "getAvailablePowerSamplingPeriodsEx", domainId);
    }

    @Override
    public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        unsupported(nceh, "setNodePowerControlPolicyEx", domainId);
    }

    @Override
    public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        unsupported(nceh, "removeNodePowerControlPolicyEx", domainId);
    }

    private static void unsupported(NodeCommEventHandler nceh, String job, StatisticsDomainId domainId) {
        nceh.handleEvent(null, new PluginUnsupportedOperationException(job + " is not supported for " + domainId));
    }
}
