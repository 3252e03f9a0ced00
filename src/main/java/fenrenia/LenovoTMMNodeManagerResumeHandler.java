/*
 * Re-runs Node Manager initialization for a node whose initialization has not finished: it checks
 * the Node Manager version, then fetches the power draw range, then the capabilities. The node's
 * NMInitFinished and NMisResuming flags are shared with other handlers. NMisResuming stops a
 * second resume from starting while one runs, and it is cleared when the chain ends, whether on an
 * error or after the last step. This handler passes itself as the callback of each sub-handler, so
 * their completion re-enters handleEvent, where phaseIndex selects the next step.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.ipmilib.utils.IpmiPayloadResponse;

import nm15plugin.Nm15HandlerBase;

/**
 * This class is used to resume NM initialization failure.
 *
 */
public class LenovoTMMNodeManagerResumeHandler extends Nm15HandlerBase {

    private PluginLenovoTMMImpl node;

    /**
     * Constructor.
     * @param eventHandler which will be notified when operation is finished;
     * @param pluginInstance
     */
    public LenovoTMMNodeManagerResumeHandler(NodeCommEventHandler eventHandler, PluginLenovoTMMImpl pluginInstance) {
        super(eventHandler, pluginInstance.nmCommands);
        this.node = pluginInstance;
    }

    /**
     * Start NM initialization.
     *
     * @return 0
     */
    public int start() {
        phaseIndex = 0;
        // When initialization has already finished, the caller is told at once with no error and
        // no query is sent.
        if (node.NMInitFinished.get()) {
                externalEventHandler.handleEvent(null, null);
                return 0;
        }
        // The flag is checked and set under its own lock, so of two concurrent callers only one
        // starts a resume; the other gets an immediate callback without an error.
        synchronized (node.NMisResuming) {
            if (node.NMisResuming.get()) {
                externalEventHandler.handleEvent(null, null);
                return 0;
            } else {
                node.NMisResuming.set(true);
            }
        }
        nm15Commands.getNodeManagerVersion(this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        // Any failure clears the resume flag, but the caller is notified with null, null, so it
        // sees no error.
        if (e != null) {
            node.NMisResuming.set(false);
            PluginLogger.warn("Try to resume Node Manager initialization failed on phase " +
                                phaseIndex + "with exception:" + e.getMessage());
            externalEventHandler.handleEvent(null, null);
            return 0;
        }

        switch (phaseIndex) {
        // check NM version
            case 0: {
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
                byte[] data = ipmiPayloadRes.getAddData();

                // The reply must be exactly the IANA id plus 5 bytes, and the version code is the
                // first byte after the IANA id.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 5) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    node.NMisResuming.set(false);
                    externalEventHandler.handleEvent(null, new PluginOperationFailedException("Additional data result unexpected!"));
    
                } else {
                    int offset = 0;
                    offset += ianaIdBytesLen;
                    byte nmVersionCode = data[offset++];
                    // Codes below 5 are rejected; 5 maps to 3.0, 6 maps to 4.0, and any higher
                    // code maps to 5.0.
                    if (nmVersionCode < 5) {
                        node.NMisResuming.set(false);
                        externalEventHandler.handleEvent(null, new PluginOperationFailedException(
                                    "This is not an Intel(R) Node Manager V3.0/4.0/5.0 Platform.",
                                    PluginOperationFailureReason.WRONG_VERSION));
                    } else {
                        if (nmVersionCode == 5) {
                            nm15Commands.setNmVersion("3.0");
                        } else if (nmVersionCode == 6) {
                            nm15Commands.setNmVersion("4.0");
                        } else {
                            nm15Commands.setNmVersion("5.0");
                        }
                        // Marked finished as soon as the version is accepted, before the range and
                        // capability steps run, so later start calls return immediately even if
                        // those steps fail.
                        node.NMInitFinished.set(true);
                        // phaseIndex is advanced before the sub-handler starts, so that handler's
                        // callback lands in the next case.
                        ++phaseIndex;
                        new LenovoTMMGetNodePowerDrawRangeHandler(this, node).start();
                    }
                }
                break;
            }

            // get power draw range
            case 1: {
                // The power draw range result is not examined here; the chain simply moves on to
                // the capabilities step.
                ++phaseIndex;
                new LenovoTMMGetNodeCapabilitiesHandler(this, node).start();
                break;
            }

            // get NM capability
            case 2: {  
                // After the last step the flag is cleared so that a later resume can run.
                node.NMisResuming.set(false);          
                externalEventHandler.handleEvent(null, null);
                break;
            }
            
            default: {
                break;
            }
        }

        return 0;
    }
}
