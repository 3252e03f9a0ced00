/*
 * Sets a power-limit policy on one Node Manager domain through a chain of asynchronous IPMI
 * requests, one set at a time per node. start waits on the node's setPolicyInProcessing lock while
 * another set runs, and it skips the work if the cached current policy already equals the
 * requested one. Otherwise it claims the lock and asks for the domain's capabilities. handleEvent
 * then works by phaseIndex: it checks the limit against the reported range, enables policies once
 * if the global policy was never set, sends the policy, caches it, and runs the resume handler if
 * Node Manager initialization is unfinished. Failures and completions inside handleEvent go
 * through scheduleUserCallback, which releases the lock and wakes waiters before calling back.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class LenovoTMMSetNodePowerControlPolicyHandler extends
		Nm15HandlerBase {
	/**
	 * Holds only the limit copied from the requested policy, and this is what gets sent and
	 * cached.
	 */
	private ControlPolicy controlPolicy = new ControlPolicy();
	/**
	 * This field and the next three are filled from the capabilities reply in phase 0. They are
	 * used for the range check and for the correction and averaging times sent with the policy.
	 */
	private int maxPowerLimit;
	private int minPowerLimit;
	private int minCorrectionMs;
	private int minAvgPeriodSecs;
    public static java.util.Timer timer = new java.util.Timer();
    private byte domainId;
    private Nm30Commands nmCommands;
    private PluginLenovoTMMImpl node;
    /**
     * Milliseconds that a start call waits for a running set to finish before it checks the flag
     * again.
     */
    private static int waitPreviousCommand = 5000;


	public LenovoTMMSetNodePowerControlPolicyHandler(ControlPolicy cp, byte domainId,
			NodeCommEventHandler eventHandler, PluginLenovoTMMImpl pluginInstance) {
		super(eventHandler, pluginInstance.nmCommands);
		this.controlPolicy.setLimit(cp.getLimit());
        this.nmCommands = (Nm30Commands) pluginInstance.nmCommands;
        this. domainId = domainId;
        this.node = pluginInstance;
	}

    public int start() {
		// Loops until this call owns the lock; wait releases the monitor, and each wake-up or 5000
		// ms timeout re-checks the flag.
		while (true) {
            synchronized(node.setPolicyInProcessing) {
                if (node.setPolicyInProcessing.get()) {
                    try {
                        node.setPolicyInProcessing.wait(waitPreviousCommand);
                    }catch(InterruptedException e) { }
                    PluginLogger.warn("wait finished, try to query the status for setting policy " + controlPolicy.getLimit());
                    continue;
                }
                // Runs under the lock, so a set that has just finished has already cached its
                // policy before this comparison. When the policies match, nothing is sent and the
                // caller gets success.
                ControlPolicy cp = nmCommands.getCurrentControlPolicy(domainId);
                if (cp != null) {
                    if (cp.equals(this.controlPolicy)) {
                        node.setPolicyInProcessing.notifyAll();
                        externalEventHandler.handleEvent(null, null);
                        return 0;
                    }
                }
                this.phaseIndex = 0;
                PluginLogger.trace("Start setting policy limit:" + controlPolicy.getLimit());
                // Claimed before the request, so any concurrent start now waits; the flag is
                // released in scheduleUserCallback or in the catch below.
                node.setPolicyInProcessing.set(true);
                try {
                    nmCommands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, 
                                                    domainId, this);
                }catch(Exception e) {
                    node.setPolicyInProcessing.set(false);
                    node.setPolicyInProcessing.notifyAll();
                    PluginLogger.trace("Get node capability failed. Cannot set policy!");
                    externalEventHandler.handleEvent(null, e);
                }
                return 0;
            }
		}
	}

	@Override
	public int handleEvent(Object result, Throwable e) {
		switch (phaseIndex) {
		case 0: {
			if (e != null) {
                scheduleUserCallback(null, e);
				return 0;
			}

			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
			byte[] data = ipmiPayloadRes.getAddData();

			// The capabilities reply must be exactly the IANA id plus 18 bytes.
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
                e = new PluginOperationFailedException(
                        "Additional data result unexpected!");
				this.scheduleUserCallback(null, e);
			} else {
				// With n IANA id bytes, the code reads the maximum at n+1, the minimum at n+3, the
				// correction time at n+5 and the averaging period at n+13 after skipping 8 bytes,
				// all least significant byte first.
				int offset = 0;
				offset += ianaIdBytesLen;

				offset += 1; // configStorageType
				maxPowerLimit = ByteArrayUtil
						.int2FromByteArrayLsbFirst(data, offset);
				offset += 2;
				minPowerLimit = ByteArrayUtil
						.int2FromByteArrayLsbFirst(data, offset);
				offset += 2;
				minCorrectionMs = ByteArrayUtil
						.intFromByteArrayLsbFirst(data, offset);
				offset += 8;
				minAvgPeriodSecs = ByteArrayUtil
						.int2FromByteArrayLsbFirst(data, offset);
                // Domain 0 accepts any limit from 0 up to the maximum, whatever minimum the node
                // reports.
                if (domainId  == 0) {
                    minPowerLimit = 0;
                }
				// For example, a limit of 90 with a minimum of 100 and a maximum of 300 is
				// rejected and nothing is sent.
				if (controlPolicy.getLimit() < minPowerLimit
						|| controlPolicy.getLimit() > maxPowerLimit) {
					String msg = "Limit is not between min-max, customlimit="
							+ controlPolicy.getLimit() + ", minPowerLimit="
							+ minPowerLimit + ", maxPowerLimit=" + maxPowerLimit;
					debugPrint(msg);
					
					e = new PluginOperationFailedException(msg);
					this.scheduleUserCallback(null, e);
					return 0;
				}
				// The two enable requests in phases 1 and 2 are sent only until the commands
				// object records the global policy as set; after that the policy is sent directly.
				if (!nmCommands.isGlobalPolicyEverSet()) {
					phaseIndex = 1;
					nmCommands.enableDisableNodeMangerPolicy(true,
                                    (byte) 0,
                                    (byte) -1,
                                    domainId,
							        this);
				} else {
					this.setNodeManagerPolicy();
				}
			}
			break;
		}
		// Each of phases 1 to 4 expects a reply that carries only the IANA id.
		case 1: {
			if (e != null) {
                scheduleUserCallback(null, e);
				return 0;
			}
			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				e = new PluginOperationFailedException(
						"Additional data result unexpected!");
				this.scheduleUserCallback(null, e);
			} else {
				phaseIndex = 2;
				nmCommands.enableDisableNodeMangerPolicy(true,
						(byte) 1,
						(byte) -1,
                                        domainId,
						this);
			}
			break;
		}
		case 2: {
			if (e != null) {
                scheduleUserCallback(null, e);
				return 0;
			}
			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				e = new PluginOperationFailedException(
						"Additional data result unexpected!");
				this.scheduleUserCallback(null, e);
			} else {
				// Recorded only after both enable requests succeed.
				this.nmCommands.setGlobalPolicyEverset();
				this.setNodeManagerPolicy();
			}
			break;
		}
		case 3: {
            PluginLogger.trace("Finish setting policy limit: " + controlPolicy.getLimit());
			if (e != null) {
			    scheduleUserCallback(null, e);
				return 0;
			}
			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				e = new PluginOperationFailedException(
						"Additional data result unexpected!");
				this.scheduleUserCallback(null, e);
			} else {
				// Caching the sent policy lets start compare later requests against it.
				nmCommands.setCurrentControlPolicy(domainId, controlPolicy);
                if (!node.NMInitFinished.get()) {
                    // Phase 5 reports success to the caller whatever the resume handler passes
                    // back.
                    phaseIndex = 5;
                    new LenovoTMMNodeManagerResumeHandler(this, node).start();
                } else {
                    this.scheduleUserCallback(null, null);
                }
			}
			break;
		}
		// Handles the reply the same way as phase 3, but for domains other than 0.
		case 4: {
			if (e != null) {
				this.scheduleUserCallback(null, e);
				return 0;
			}
			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) result;
			if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen) {
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				e = new PluginOperationFailedException(
						"Additional data result unexpected!");
				this.scheduleUserCallback(null, e);
			} else {
				nmCommands.setCurrentControlPolicy(domainId, controlPolicy);
                if (!node.NMInitFinished.get()) {
                    phaseIndex = 5;
                    new LenovoTMMNodeManagerResumeHandler(this, node).start();
                } else {
                    this.scheduleUserCallback(null, null);
                }
			}
			break;
        }
        case 5: {
            this.scheduleUserCallback(null, null);
            break;
        }
		default:
			break;
		}
		return 0;
	}

	public void setNodeManagerPolicy() {
		int newMinCorrectionMs = this.minCorrectionMs;
        // Replies for domain 0 land in phase 3 and replies for other domains in phase 4; hard
        // capping on domain 0 sends a correction time of 0.
        if (this.domainId == 0) {
            this.phaseIndex = 3;
            if (this.node.hard_capping) {
                newMinCorrectionMs = 0;
            }
        } else {
            this.phaseIndex = 4;
        }
        // The averaging period sent is the larger of minAvgPeriodSecs and the whole seconds of
        // minCorrectionMs. For example, 6500 ms with 4 s sends 6, while 2500 ms with 4 s sends 4.
        // The comparison uses the reported correction time even when 0 is sent.
        if (this.minAvgPeriodSecs > this.minCorrectionMs / 1000) {
            nmCommands.setAdvNodeManagerPolicy(
                                    controlPolicy.getLimit(),
                                    Nm15IpmiPayloadRequest.noPolicyTrigger,
                                    newMinCorrectionMs,
                                    this.minAvgPeriodSecs,
                                    0,  // no policy exception actions
                                    this.domainId,
                                    true,  //enable policy
                                    this);
        } else {
            nmCommands.setAdvNodeManagerPolicy(
                                    controlPolicy.getLimit(),
                                    Nm15IpmiPayloadRequest.noPolicyTrigger,
                                    newMinCorrectionMs,
                                    this.minCorrectionMs/1000,
                                    0,  // no policy exception actions
                                    this.domainId,
                                    true,  //enable policy
                                    this);
        }
	}

    /**
     * Releases the per-node lock and wakes any start calls waiting on it before the caller is
     * notified.
     */
    public void scheduleUserCallback(Object result, Throwable e) {
        synchronized(node.setPolicyInProcessing) {
            node.setPolicyInProcessing.set(false);
            node.setPolicyInProcessing.notifyAll();
        }
        PluginLogger.trace("set policy finished!");
        externalEventHandler.handleEvent(result, e);
    }
}
