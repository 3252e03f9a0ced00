/*
 * Connects to a node through a chain of asynchronous IPMI requests, and each request passes this
 * object as its callback. handleEvent reads the phase field to tell which reply has arrived and
 * which request to send next. After the connect and node-capability steps it tries the BMC path,
 * which enables NM and reads license data. It falls back to a device-model and TMM-key check when
 * that path throws or returns unusable data. Every route to success passes through the Node
 * Manager version step; failures store failedException and disconnect, and the DISCONNECT reply
 * then reports false. The IMM3 and TMM-key flags are written on the plugin node along the way.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.immlib.ImmCommandExecutor;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.lenovolib.LenovoCommands;

import nm20plugin.Nm20ConnectHandler;

public class LenovoTMMConnectHandler extends Nm20ConnectHandler {
    /**
     * Current step of the connect sequence; it must be set before each request is issued, because
     * the reply is dispatched on whatever value it holds when it arrives.
     */
    ConnectPhase phase;
    PluginLenovoTMMImpl node;
    private ImmCommandExecutor immCommandExecutor;
    private LenovoCommands lenovoCommands;
    /**
     * Trimmed device model text once GET_MODEL or CHECK_UNSUPPORTED_MODEL has read it; stays empty
     * until then, so the CHECK_TMM_KEY warning shows whatever the last model step stored.
     */
    private String model = "";
    
    public LenovoTMMConnectHandler(NodeCommEventHandler eventHandler, PluginLenovoTMMImpl pluginInstance) {
        super(eventHandler, pluginInstance.nmCommands);
        node = pluginInstance;
        // Both helpers share the ipmiInterface inherited from the base class, and handleEvent
        // passes this object to their requests, so their replies come back through the same phase
        // dispatch.
        immCommandExecutor = new ImmCommandExecutor(ipmiInterface);
        lenovoCommands = new LenovoCommands(ipmiInterface);
    }
    
    /**
     * The phase is set before connecting so the first reply lands in the CONNECT case; the return
     * value is always 0 and the real outcome reaches externalEventHandler later.
     */
    public int start() {
        phase = ConnectPhase.CONNECT;
        ipmiInterface.connect(this);
        return 0;
    }

    /**
     * Always returns 0; each case consumes the reply of the phase just finished, then sets the
     * next phase and sends the next request.
     */
    @Override
    public int handleEvent(Object result, Throwable e) {
        switch (phase) {
            case CONNECT:
                if (e != null) {
                    // A failed connect is reported at once with false and the error, with no
                    // disconnect step.
                    externalEventHandler.handleEvent(false, e);
                    return 0;
                }
                phase = ConnectPhase.GET_NODE_CAPABILITIES;
                nm15Commands.getIpmiInstance().getNodeCapabilities(this);
                break;
            case GET_NODE_CAPABILITIES:
                if (e != null) {
                    // the error is only logged, connecting goes on
                    PluginLogger.error("Get IPMI Capabilities failed with error: " + e.toString());
                }
                // The result is stored even after a logged failure, so the stored capabilities may
                // be whatever the failed call delivered.
                NodeCapabilities ipmiNodeCapabilities = (NodeCapabilities) result;
                nm15Commands.setIpmiNodeCapabilities(ipmiNodeCapabilities);
                try {
                    phase = ConnectPhase.GET_BMC_CAPABILITIES;
                    immCommandExecutor.getBmcCapabilities(this);
                }
                catch (PluginIllegalArgumentException e1) {
                    // If the BMC capability command cannot be issued, the IMM path is skipped and
                    // the device is identified by its model string instead.
                    phase = ConnectPhase.GET_MODEL;
                    ipmiInterface.getDeviceModel(this);
                }
                break;
            case GET_BMC_CAPABILITIES:
                // Only a 3-byte response that passes the bit test leaves this case early; an error
                // or any other response falls through to the model check below.
                if (e == null) {
                    IpmiPayloadResponse resp = (IpmiPayloadResponse) result;
                    byte[] data = resp.getAddData();
                    // byte 1: bit 4 must be set and bit 0 clear
                    if (data.length == 3 && ((data[1] & 0x11) == 0x10)) {
                        node.IMM3Support = true;
                        try {
                            phase = ConnectPhase.ENABLE_NM;
                            immCommandExecutor.enableNM(this);
                        }
                        catch (PluginIllegalArgumentException e1) {
                            // scanNmSdr picks the version query: false sends the ME config
                            // request, true the version command; both replies are handled in
                            // GET_NM_VERSION.
                            phase = ConnectPhase.GET_NM_VERSION;
                            if (!nm15Commands.scanNmSdr()) {
                            	nm15Commands.getNmMEConfig(this);
                            } else {
                                nm15Commands.getNodeManagerVersion(this);
                            }
                        }
                        break;
                    }
                }
                // BMC capabilities does not contain any valid information
                phase = ConnectPhase.GET_MODEL;
                ipmiInterface.getDeviceModel(this);
                break;
            case ENABLE_NM: 
            	// The enable-NM reply and its error are not inspected, so connecting goes on
            	// either way; the key flag is cleared here so only a later matching license reply
            	// can set it.
            	node.TMMKeyPresent = false;
            	try {
                    phase = ConnectPhase.GET_LICENSE_DATA;
                    lenovoCommands.getLicenseData(this);
                }
                catch (PluginIllegalArgumentException e1) {
                    phase = ConnectPhase.GET_NM_VERSION;
                	if (!nm15Commands.scanNmSdr()) {
                    	nm15Commands.getNmMEConfig(this);
                    } else {
                        nm15Commands.getNodeManagerVersion(this);
                    }
                }
                break;
            case GET_LICENSE_DATA: 
            	if (e == null) 
            	{
	                IpmiPayloadResponse resp = (IpmiPayloadResponse) result;
	                byte[] data = resp.getAddData();
	                	// The key counts as present only for exactly four bytes with the last
	                	// equal to 3; any other reply leaves the flag false as set in ENABLE_NM.
	                	if (data.length == 4 && data[3] == 3) {
	                		// TMM key is present
	                		node.TMMKeyPresent = true;
	                	}
	                phase = ConnectPhase.GET_NM_VERSION;
                	if (!nm15Commands.scanNmSdr()) {
	                	nm15Commands.getNmMEConfig(this);
	                } else {
	                    nm15Commands.getNodeManagerVersion(this);
	                }
            	} else {
            		 phase = ConnectPhase.GET_LICENSE_DATA2;
                     // first license command failed, try the second one
                     try {
                         lenovoCommands.getLicenseData2(this);
                     } 
                     catch (PluginIllegalArgumentException e1) {
                    	 PluginLogger.error("GET_LICENSE_DATA2 failed with error: " + e1.toString());
                    	 // The phase is already GET_LICENSE_DATA2, so this recursive call runs
                    	 // that case with an error, leaves the key flag false and moves on to the
                    	 // version step.
                    	 handleEvent(null, e1);
                     }
            	}
            	break;
            case GET_LICENSE_DATA2:
            	if (e == null)
            	{
            		IpmiPayloadResponse resp = (IpmiPayloadResponse) result;
                    byte[] data = resp.getAddData();
                    	if (data.length == 4 && data[3] == 3) {
                    		// TMM key is present
                    		node.TMMKeyPresent = true;
                    	}
            	}
                // An error from the second license query is ignored; the version step follows in
                // every case.
                phase = ConnectPhase.GET_NM_VERSION;
            	if (!nm15Commands.scanNmSdr()) {
                	nm15Commands.getNmMEConfig(this);
                } else {
                    nm15Commands.getNodeManagerVersion(this);
                }
                break;
            case GET_MODEL:
                if (e != null) {
                    // failedException is set before disconnecting because the DISCONNECT case
                    // reports it.
                    failedException = new PluginOperationFailedException(e.getMessage());
                    phase = ConnectPhase.DISCONNECT;
                    ipmiInterface.disconnect(this);
                }
                else {
                    model = (String) result;
                    model = model.trim();
                    // The match ignores case, so "Lenovo ThinkSystem" passes while a model without
                    // that word is rejected.
                    if (model.toUpperCase().contains("LENOVO")) {
                        phase = ConnectPhase.CHECK_TMM_KEY;
                        ipmiInterface.getTMMKeyStatus(this);
                    }
                    else 
                    {
                        failedException = new PluginOperationFailedException("The device [" + model + "] can't be added with lenovo connector");
                        phase = ConnectPhase.DISCONNECT;
                        ipmiInterface.disconnect(this);
                    }
                }
                break;
                
            case CHECK_TMM_KEY:
                if (e != null)
                {
                    node.TMMKeyPresent = false;
                    PluginLogger.warn("Could not get TSMP Key state for this device [" + model + "] ");
                }
                else 
                {
                    byte[] ret = (byte[]) result;
                    
                    if (ret.length > 1) 
                    {
                        // The key counts as present only when the first two bytes are both zero; a
                        // reply of one byte or less leaves the flag as it was.
                        if ((ret[0] == (byte)0) && (ret[1] == (byte)0)) 
                        {
                            node.TMMKeyPresent = true;
                        } 
                        else 
                        {
                            node.TMMKeyPresent = false;
                            // Logs the second byte as a signed Java byte, so values above 0x7F
                            // print as negative numbers.
                            PluginLogger.warn("Get TMM Key retuned status:" + ret[1]);
                        }
                    }
                }
                phase = ConnectPhase.GET_NM_VERSION;
                if (!nm15Commands.scanNmSdr()) {
                	nm15Commands.getNmMEConfig(this);
                } else {
                    nm15Commands.getNodeManagerVersion(this);
                }
                break;
                
                                                
            case GET_NM_VERSION:
                if (e != null) {
                    // The class is compared exactly, so subclasses, other exception types and
                    // CAPABILITY_NOT_SUPPORTED failures all disconnect; any other operation
                    // failure goes on to the model check.
                    if (e.getClass() == PluginOperationFailedException.class && 
                            ((PluginOperationFailedException)e).getOperationFailureReason() != PluginOperationFailureReason.CAPABILITY_NOT_SUPPORTED) {
                        // the server may be in S5 power state; check the model and connect anyway
                        PluginLogger.warn("get NM Version failed, maybe the system is in S5 state");
                        // Cleared because the connection may succeed without a known NM version.
                        node.NMInitFinished.set(false);
                        phase = ConnectPhase.CHECK_UNSUPPORTED_MODEL;
                        ipmiInterface.getDeviceModel(this);
                    }
                    else {
                        failedException = new PluginOperationFailedException(e.getMessage());
                        phase = ConnectPhase.DISCONNECT;
                        ipmiInterface.disconnect(this);
                    }
                } else {
                    IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                    byte[] data = ipmiPayloadRes.getAddData();

                    // Exactly ianaIdBytesLen + 5 bytes are expected, with the version byte
                    // directly after the IANA id.
                    if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 5) {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                        failedException = new PluginOperationFailedException("Additional data result unexpected!");
                        phase = ConnectPhase.DISCONNECT;
                        ipmiInterface.disconnect(this);
                        break;
                    }
                    int offset = ianaIdBytesLen;
                    // Mapping: 5 gives 3.0, 6 gives 4.0, 7 gives 5.0, 8 also gives 5.0 and 4 is
                    // rejected; since Java bytes are signed, values 0x80 and above are negative
                    // and are rejected too.
                    switch (data[offset]) {
                    case 0x05: nm15Commands.setNmVersion("3.0"); break;
                    case 0x06: nm15Commands.setNmVersion("4.0"); break;
                    case 0x07: nm15Commands.setNmVersion("5.0"); break;
                    default:
                        if (data[offset] < 5)
                        {
                            // versions older than 3.0 are not supported by this plugin
                            phase = ConnectPhase.DISCONNECT;
                            failedException = new PluginOperationFailedException("This is not an Intel(R) Node Manager V3.0 or V4.0 or V5.0 Platform.",
                                    PluginOperationFailureReason.WRONG_VERSION);
                            // The phase is already DISCONNECT, so this reply reports
                            // failedException; returning here skips the success report below.
                            nm15Commands.getIpmiInstance().disconnect(this);
                            return 0;
                        }
                        else {
                            // newer versions are handled as V5.0
                            nm15Commands.setNmVersion("5.0");
                            break;
                        }
                    }

                    // The connection state is set before success is reported so the handler sees a
                    // connected node.
                    nm15Commands.setConnectionState(true);
                    externalEventHandler.handleEvent(true, null);
                }
                break;
            case CHECK_UNSUPPORTED_MODEL:
                if (e != null) {
                    failedException = new PluginOperationFailedException(e.getMessage());
                    phase = ConnectPhase.DISCONNECT;
                    ipmiInterface.disconnect(this);
                }
                else {
                    // model, e.g. Lenovo ThinkSystem SR650 
                    model = (String) result;
                    model = model.trim();
                    // Lenovo models containing any listed code or ENCLOSURE are refused, e.g.
                    // "Lenovo ThinkSystem SR665" disconnects; any other model connects.
                    if (model.toUpperCase().contains("LENOVO") && (model.toUpperCase().contains("SR665")
                            || model.toUpperCase().contains("SR645")
                            || model.toUpperCase().contains("SR635")
                            || model.toUpperCase().contains("SR655")
                            || model.toUpperCase().contains("SR658")
                            || model.toUpperCase().contains("ENCLOSURE")))
                    {
                        failedException = new PluginOperationFailedException("The device can't be added with this connector with model: " + model);
                        phase = ConnectPhase.DISCONNECT;
                        ipmiInterface.disconnect(this);
                    }
                    else {
                        // Connects without a Node Manager version; NMInitFinished stays false.
                        nm15Commands.setConnectionState(true);
                        externalEventHandler.handleEvent(true, null);
                    }
                }
                break;                                     
            case DISCONNECT:
                // The reply to the disconnect itself is ignored; false and the exception stored by
                // the failing step are reported.
                externalEventHandler.handleEvent(false, failedException);
                break;
            default:
                break;
        }
        return 0;
    }

}
