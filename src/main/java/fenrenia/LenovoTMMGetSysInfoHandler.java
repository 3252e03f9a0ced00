/*
 * Collects a node's system description through a chain of asynchronous IPMI queries and hands the
 * filled NodeSysInfo to the external event handler. start sets the fields it can fill locally,
 * then asks for the MAC address. Each reply comes back through handleEvent, which stores the
 * result, moves phase on and issues the next query with this handler as the callback. The order is
 * MAC address, device model, product serial, FRU asset tag, system GUID and then service
 * configuration, after which the collected info is delivered. A failure in any step but the last
 * ends the chain with an error, while a failure in the last step only loses the console URL.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;

import nm20plugin.Nm20GetSysInfoHandler;

/**
 * This class is used to get Intel NM node sys info.
 *
 */
public class LenovoTMMGetSysInfoHandler extends Nm20GetSysInfoHandler {

	/**
	 * Records which query is outstanding so handleEvent knows how to read the reply; it must be
	 * set before each query is issued.
	 */
	GetNodeSysInfoPhase phase;
    PluginLenovoTMMImpl node;

	/**
	 * Constructor
	 *
	 * @param eventHandler   external event handler
	 * @param pluginInstance node plugin instance
	 */
	public LenovoTMMGetSysInfoHandler(NodeCommEventHandler eventHandler,
                                      PluginLenovoTMMImpl pluginInstance) {
		super(eventHandler, pluginInstance.nmCommands);
        this.node = pluginInstance;
	}
    
	public int start() {
		nodeSysInfo = new NodeSysInfo();
		byte[] fw = nm15Commands.getIpmiInstance().getFirmwareVersion();
		// The first two firmware bytes become the major version and a zero-padded minor version,
		// so bytes 2 and 5 give "2.05".
		nodeSysInfo.nodeFirmwareVer = fw[0] + "." + String.format("%02d", fw[1]);
        nodeSysInfo.nodeDesc = node.IMM3Support ? "Lenovo Node Manager 4.0" : "Lenovo Grantley" ;
		// Starts empty so that a model reply can be appended; if no model comes back it stays
		// empty.
		nodeSysInfo.deviceModel = "";
		nodeSysInfo.deviceType = "Server";
		phase = GetNodeSysInfoPhase.GET_MAC_ADDRESS;
		nm15Commands.getIpmiInstance().getMacAddress(this);
		return 0;
	}


	@Override
	public int handleEvent(Object result, Throwable e) {
		// Errors are fatal in every phase except the console URL step, which handles them below so
		// that the rest of the gathered data is still returned.
		if (e != null
				&& phase != GetNodeSysInfoPhase.GET_MGMT_CONSOLE_URL) {
			PluginLogger.error("Fail to get sysinfo at phase " + phase.toString() + " with exception: " + e.getMessage());
			externalEventHandler.handleEvent(null, e);
			return 0;
		}
		
		switch (phase) {
		case GET_MAC_ADDRESS:
            // A null or non-string reply throws here, on the cast or on toUpperCase, and is
            // reported as a failure instead of escaping the callback.
            try {
                nodeSysInfo.nodeMacAddress = (String) result;
                nodeSysInfo.nodePlatformId = nodeSysInfo.nodeMacAddress.toUpperCase();
            } catch (Exception e1) {
                PluginLogger.error("Convert Mac Address failed with exception: " + e1.getMessage());
                externalEventHandler.handleEvent(null, e1);
                return 0;
            }
            phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
            nm15Commands.getIpmiInstance().getDeviceModel(this);
			break;
		case GET_DEVICE_MODEL:
            String model = (String) result;
            if (model != null && model.length() > 0) {
                nm15Commands.setModel(model);
                nodeSysInfo.deviceModel += model;
            }
            phase = GetNodeSysInfoPhase.GET_PRODUCT_SERIAL;
            nm15Commands.getIpmiInstance().getProductSerialNumber(this);
			break;
		case GET_PRODUCT_SERIAL:
            // The product serial number reply is stored in assetTag, and the FRU asset tag reply
            // below is stored in userDefinedTag.
            nodeSysInfo.assetTag = (String) result;
            phase = GetNodeSysInfoPhase.GET_USER_DEFINED_TAG;
            nm15Commands.getIpmiInstance().getFruProductAssetTag(this);
			break;
		case GET_USER_DEFINED_TAG:
            nodeSysInfo.userDefinedTag = (String) result;
            phase = GetNodeSysInfoPhase.GET_SYSTEM_GUID;
            nm15Commands.getIpmiInstance().getSystemGuid(this);
			break;
		case GET_SYSTEM_GUID:
            String systemGuid = (String) result;
            if (systemGuid != null && systemGuid.length() > 0) {
                nodeSysInfo.systemGuid = systemGuid;
            }
            phase = GetNodeSysInfoPhase.GET_MGMT_CONSOLE_URL;
            nm15Commands.getIpmiInstance().getServiceConfiguration(this);
			break;
		case GET_MGMT_CONSOLE_URL:
            if (e == null) {
                byte[] ret = (byte[]) result;
                // A URL is built only from a reply of at least 45 bytes whose bytes 0, 1 and 5
                // equal 0, 1 and 1; otherwise mngConsoleURL is left unset.
                if (ret.length >= 45) {
                    if (ret[0] == 0x00 && ret[1] == 0x01 && ret[5] == 0x01) {
                        // The HTTPS port at offset 27 is preferred, and the HTTP port at offset 23
                        // is used only when the HTTPS value is 0 or -1.
                        int httpsPort = ByteArrayUtil.intFromByteArrayLsbFirst(ret, 27);
                        if ( httpsPort != -1 && httpsPort != 0) {
                            // Clears the top bit of byte 30 before the port is read again, so the
                            // URL uses the masked value rather than httpsPort.
                            ret[30] = (byte)(ret[30] & (byte)0x7F);
                            nodeSysInfo.mngConsoleURL = "https://" + node.bmcIp + ":"
                                            + ByteArrayUtil.intFromByteArrayLsbFirst(ret, 27);
                        }
                        else 
                        {
                            int httpPort = ByteArrayUtil.intFromByteArrayLsbFirst(ret, 23);
                            if ( httpPort != -1 && httpPort != 0) {
                                ret[26] = (byte)(ret[26] & (byte)0x7F);
                                nodeSysInfo.mngConsoleURL = "http://" + node.bmcIp + ":"
                                            + ByteArrayUtil.intFromByteArrayLsbFirst(ret, 23);
                            }
                            
                        }
                        
                   }
                }   
            } else {
                PluginLogger.error("Fail to get mgmt console URL for Lenovo Grantley " + " with exception: " + e.getMessage());
                // Not return here
            }
            // Reached both on success and after a logged URL failure, so this phase always
            // delivers the info to the caller.
            nodeSysInfo.hasTMMLicense = node.TMMKeyPresent;
            externalEventHandler.handleEvent(nodeSysInfo, null);
			break;
		default:
			externalEventHandler.handleEvent(null,
					new PluginOperationFailedException(
							"invalid get node sys info phase"));
		}

		return 0;
	}
}
