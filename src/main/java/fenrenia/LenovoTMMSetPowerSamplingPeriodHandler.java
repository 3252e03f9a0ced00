/*
 * Sets the power sampling period for one node-manager domain through a chain of asynchronous IPMI
 * requests. start() sends the first request, and every response comes back to handleEvent.
 * handleEvent reads phaseIndex to know which request is being answered, checks the response and
 * sends the next request with this object as the callback. Depending on whether global policy was
 * ever set and on the period, the chain enables policy, resets global statistics, or reads
 * capability limits and writes a statistics policy with the new period. Each path ends by calling
 * the external event handler with an exception or with null, and some paths run a resume handler
 * first.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class LenovoTMMSetPowerSamplingPeriodHandler extends Nm15HandlerBase {

    /**
     * Same commands object the base class receives, held as Nm20Commands to reach
     * isGlobalPolicyEverSet, policyIdShift and the statistics calls; the cast throws
     * ClassCastException in the constructor if the node holds another type.
     */
    private Nm20Commands nmCommands;
    /**
     * Requested period in seconds; it is checked against the device limits only on the
     * capabilities path (phase 2).
     */
    private int samplingPeriod;
    /**
     * Read from the capabilities response in phase 2 and passed unchanged to setNodeManagerPolicy,
     * so they are only meaningful once phase 2 has parsed them.
     */
    private int maxPowerLimit, maxCorrectionMs;
    private byte domainId;
    private PluginLenovoTMMImpl node;

    public LenovoTMMSetPowerSamplingPeriodHandler(int periodInSec, byte domainId,
            NodeCommEventHandler eventHandler, PluginLenovoTMMImpl nmNode) {
        super(eventHandler, nmNode.nmCommands);
        this.node = nmNode;
        this.nmCommands = (Nm20Commands) node.nmCommands;
        this.samplingPeriod = periodInSec;
        this.domainId = domainId;
    }

    /**
     * Returns 0 at once; the real outcome arrives later through the external handler. phaseIndex
     * is set before each request because the response callback reads it to choose its branch.
     */
    public int start() {        
        if (!nmCommands.isGlobalPolicyEverSet()) {
            phaseIndex = 0;         
            nmCommands.enableDisableNodeMangerPolicy(true,(byte) 0,(byte) -1,domainId,this);
        }
        else if(samplingPeriod>60 && nmCommands.policyIdShift <= 0){
            //reset the stats
            phaseIndex = 4;
            // Reached only when policy was already set; for example, period 120 with policyIdShift
            // 0 takes this statistics-reset path, while period 60 does not because the check is
            // strict.
            nmCommands.setGlobalStatistics(domainId, true);
            nmCommands.resetNodeManagerStatistics(true,(byte) 0,domainId,this);
        } else {
            phaseIndex = 2;        
            nmCommands.setGlobalStatistics(domainId, false);
            nmCommands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,domainId,this);               
        }        
        return 0;
    }

    /**
     * Dispatches on the phase of the outstanding request. Phases 0 to 4 may send the next request,
     * reusing this object as its callback. Phase 5 means the resume handler has finished. Always
     * returns 0; errors are reported only through externalEventHandler.
     */
    @Override
    public int handleEvent(Object result, Throwable exception){
        IpmiPayloadResponse ipmiPayloadRes;
        byte[] data;
        int pos=0;
        int minAvgPeriodSecs, maxAvgPeriodSecs;
        PluginOperationFailedException ex;
        switch(phaseIndex) {
            case 0: // disable nmcommands
                if (exception != null) {
                    // The class is compared exactly, so subclasses of PluginCommunicationException
                    // count as other errors. Before node-manager init finishes, those other errors
                    // are reported as success with (null, null).
                    if (exception.getClass() == PluginCommunicationException.class
                            || node.NMInitFinished.get()) {
                        this.externalEventHandler.handleEvent(null, exception);
                    }
                    else {
                        this.externalEventHandler.handleEvent(null, null);
                    }
                    return 0;
                }
                else{
                    ipmiPayloadRes = (IpmiPayloadResponse)result;
                    // A good reply carries only the IANA identifier bytes; any other length fails
                    // the operation.
                    if (ipmiPayloadRes.getAddDataLength()==ianaIdBytesLen) {                       
                        phaseIndex = 1;
                        nmCommands.enableDisableNodeMangerPolicy(true,(byte) 1,(byte) -1,domainId,this);   
                    }else{
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                        ex = new PluginOperationFailedException(
                                "Additional data result unexpected!");
                        externalEventHandler.handleEvent(null, ex);
                    }  
                }
            break;
            case 1: // enable nmcommands
                if (exception != null) {
                    externalEventHandler.handleEvent(null, exception);
                    return 0;
                }
                else{
                    ipmiPayloadRes = (IpmiPayloadResponse)result;
                    if (ipmiPayloadRes.getAddDataLength()==ianaIdBytesLen) {

                        // Recorded only after the second policy request succeeds, so a later
                        // start() goes straight to the reset or capabilities path.
                        nmCommands.setGlobalPolicyEverset();
                        // Same branching as the else-branches of start(), now that policy is set.
                        if(samplingPeriod>60 && nmCommands.policyIdShift <= 0){
                            //reset the stats
                            phaseIndex = 4;
                            nmCommands.setGlobalStatistics(domainId, true);
                            nmCommands.resetNodeManagerStatistics(true,(byte) 0,domainId,this);
                        } else {
                            phaseIndex = 2;        
                            nmCommands.setGlobalStatistics(domainId, false);
                            nmCommands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,domainId,this);
                        }
                    }else{
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                        ex = new PluginOperationFailedException(
                                "Additional data result unexpected!");
                        externalEventHandler.handleEvent(null, ex);
                    }  
                }                
            break;        
            case 2: // get nm capabilities to establish supported sampling period boundaries
                if (exception != null) {
                    if (exception.getClass() == PluginCommunicationException.class
                            || node.NMInitFinished.get()) {
                        this.externalEventHandler.handleEvent(null, exception);
                    }
                    else {
                        this.externalEventHandler.handleEvent(null, null);
                    }
                    return 0;                
                }
               
                ipmiPayloadRes = (IpmiPayloadResponse)result;               
                data = ipmiPayloadRes.getAddData();
                // The capabilities reply must hold exactly 18 bytes after the IANA identifier; a
                // shorter reply would make the reads below run past the data.
                if(ipmiPayloadRes.getAddDataLength()!=ianaIdBytesLen+18){
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    exception = new PluginOperationFailedException(
                            "Additional data result unexpected!");                    
                    externalEventHandler.handleEvent(null, exception);
                    return 0;
                }
                    
                // Offsets relative to the IANA length L: one byte is skipped, the power limit is
                // at L+1 (2 bytes), then 6 bytes are skipped, the correction time is at L+9 (4
                // bytes), the minimum period is at L+13 and the maximum at L+15 (2 bytes each),
                // ending at L+17.
                pos = ianaIdBytesLen;
                pos++;
                
                maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, pos);
                pos += 8;
                maxCorrectionMs = ByteArrayUtil.intFromByteArrayLsbFirst(data, pos);
                pos += 4;
                minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data,pos);
                pos += 2;
                maxAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, pos);
                
                //check if the setup to be set is within the valid range
                if(samplingPeriod<minAvgPeriodSecs || samplingPeriod>maxAvgPeriodSecs){
                    // Both bounds are inclusive: with limits 1 and 3600, a period of 3600 passes
                    // and 3601 fails here, before any policy is written.
                    ex = new PluginOperationFailedException(                            
                            "The sampling period is out of range!");
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }
                
                phaseIndex = 3;

                // Writes the domain's statistics policy with the parsed power limit and correction
                // time and the requested period as its averaging window.
                nmCommands.setNodeManagerPolicy(nmCommands.getPowerStatisticsPolicyId(domainId),
                        false,
                        maxPowerLimit,
                        Nm15IpmiPayloadRequest.noPolicyTrigger,                       
                        maxCorrectionMs,
                        samplingPeriod, // sampling period
                        0,domainId,
                        this);
            break;            
            case 3:
                // Unlike phases 0, 2 and 4, any exception here is forwarded, even before init has
                // finished.
                if (exception != null) {
                    debugPrint("Setting power sampling failed with exception: " + exception.getMessage());
                    this.externalEventHandler.handleEvent(null, exception);
                    return 0;
                }
               
                ipmiPayloadRes = (IpmiPayloadResponse)result;

                //TODO add verification for the response code
                if (ipmiPayloadRes.getAddDataLength()==ianaIdBytesLen) {

                    // During init, a resume handler runs with this object as its callback, and
                    // completion is reported from phase 5. After init, success is reported
                    // directly.
                    if (!node.NMInitFinished.get()) {
                        phaseIndex = 5;
                        LenovoTMMNodeManagerResumeHandler resumeHandler =
                                new LenovoTMMNodeManagerResumeHandler(this, node);
                        resumeHandler.start();
                    }
                    else {
                        externalEventHandler.handleEvent(null, null);
                    }
                }else{
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    ex = new PluginOperationFailedException(
                            "Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                }
            break;          
            case 4:
                if (exception != null) {
                    // Logged before the same forwarding rule as phases 0 and 2 is applied.
                    PluginLogger.error("Fail to reset the global statistics with exception: "
                            + exception.getMessage());
                    if (exception.getClass() == PluginCommunicationException.class
                            || node.NMInitFinished.get()) {
                        this.externalEventHandler.handleEvent(null, exception);
                    }
                    else {
                        this.externalEventHandler.handleEvent(null, null);
                    }
                    return 0;
                }
                
                // The reset reply is not length-checked; any non-exception result continues to the
                // resume or completion step.
                if (!node.NMInitFinished.get()) {
                    phaseIndex = 5;
                    LenovoTMMNodeManagerResumeHandler resumeHandler =
                            new LenovoTMMNodeManagerResumeHandler(this, node);
                    resumeHandler.start();
                }
                else {
                    externalEventHandler.handleEvent(null, null);
                }    
                
            break;
            case 5:
                // the resume handler has finished
                externalEventHandler.handleEvent(null, null);
            break;
            
        }
        return 0;
    }
    
}
