/*
 * Clears node manager policies by walking policy ids 0 to 255 in each domain from 0 to 4. It sends
 * one asynchronous command at a time, and handleEvent is the callback for every reply. For each
 * policy it reads the policy, disables it first when its enable bits are set, and then removes it;
 * phaseIndex records which reply is expected next. Completion, or an error that cannot be skipped,
 * is reported once to the external event handler.
 */
package fenrenia;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class LenovoTMMClearAllNodeManagerPoliciesHandler extends Nm15HandlerBase {

	private byte policyId;
	private byte domainId;
	private Nm30Commands nm30Commands;
	
	private PluginLenovoTMMImpl node;

	
	public LenovoTMMClearAllNodeManagerPoliciesHandler(NodeCommEventHandler eventHandler, PluginLenovoTMMImpl pluginInstance) {
		super(eventHandler, pluginInstance.nmCommands);
		this.node = pluginInstance;
		nm30Commands = (Nm30Commands) pluginInstance.nmCommands;		
	}
	
	@Override
	public int start() {
		
		policyId = 0;
		domainId = 0;
		
		phaseIndex = 0;
		nm30Commands.getNodeManagerPolicy(policyId, domainId, this);
	
		return 0;
	}

	@Override
	public int handleEvent(Object payload, Throwable e) {
		
		if(e != null) {
			// Before node manager initialization finishes, any error ends the walk and is reported
			// as success.
			if(!node.NMInitFinished.get()) {
				/*
				 * here NM Init has not finished, so bypass the error 
				 */
				externalEventHandler.handleEvent(null, null);
				return 0;
			}
			else if(e.getClass() == PluginOperationFailedException.class) {
				// A PluginOperationFailedException, for example from reading an absent policy,
				// skips to the advance step instead of ending the walk.
				phaseIndex = 2;
			}
			else {
				externalEventHandler.handleEvent(null, e);
				return 0;			
			}
		}
		
		switch (phaseIndex) {
		case 0:
			IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)payload;
			byte[] data = ipmiPayloadRes.getAddData();
		
			// The reply must be exactly the IANA id plus 13 bytes. Any other length ends the walk
			// with a failure.
			if (ipmiPayloadRes.getAddDataLength() == ianaIdBytesLen + 13) {
				int domainIdAndPolicyState = ByteArrayUtil.int1FromByteArray(data, ianaIdBytesLen);
				// The mask is 1*16 + 2*32 = 0x50. The policy is disabled before removal only when
				// both bit 4 and bit 6 of the byte after the IANA id are set.
				byte policyAndDomainAndGlobalControlEnabled = 1*16 + 2*32;
				
				if((byte)(domainIdAndPolicyState & policyAndDomainAndGlobalControlEnabled) == policyAndDomainAndGlobalControlEnabled) {
					phaseIndex = 1;
					nm30Commands.enableDisableNodeMangerPolicy(false, (byte) 2, policyId, domainId, this);
					break;
				}
				else {
					phaseIndex = 2;
					nm30Commands.removeNodeManagerPolicy(policyId, domainId, this);
					break;
				}
			} 
			else {
				debugPrint(ipmiPayloadRes.toString());
				debugPrint("Additional data result unexpected!");
				PluginOperationFailedException ex = new PluginOperationFailedException(
		                 "Additional data result unexpected!");
		         externalEventHandler.handleEvent(null, ex);
		         break;
			}
		case 1:
			phaseIndex = 2;
			nm30Commands.removeNodeManagerPolicy(policyId, domainId, this);
			break;
			
		case 2:
			phaseIndex = 0;
			
			// policyId is a byte, so incrementing from 127 wraps to -128, and the walk reaches -1
			// (0xFF) after 256 ids. Only then does it move to the next domain, and it stops after
			// domain 4.
			if (policyId != -1) {
				policyId++;
				nm30Commands.getNodeManagerPolicy(policyId, domainId, this);
			} 
			else {
				if (domainId != 4) {
					domainId++;
					policyId = 0;
					nm30Commands.getNodeManagerPolicy(policyId, domainId, this);
				} else {
					externalEventHandler.handleEvent(null, null);
				}
			}
			
			break;
		}
		
		return 0;
	}
}
