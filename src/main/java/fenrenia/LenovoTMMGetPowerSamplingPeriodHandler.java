/*
 * Reads the allowed averaging period range for one power domain from the node manager capabilities
 * and reports it as a one-element SamplingPeriod array. start sends the capabilities request for
 * domainId with this handler as the callback, and handleEvent parses the reply in phase 0, also
 * updating the pin flag on the shared Nm20Commands. While NMInitFinished is false, a resume
 * handler runs before reporting, and phase 1 delivers the saved result when it calls back.
 */
package fenrenia;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class LenovoTMMGetPowerSamplingPeriodHandler 	extends Nm15HandlerBase
{
    private Nm20Commands nm20Commands;
    private PluginLenovoTMMImpl node;

    private byte domainId;
    /**
     * Kept between phase 0 and phase 1 so the resume callback can report it.
     */
    SamplingPeriod[] samplingPeriods;

    public LenovoTMMGetPowerSamplingPeriodHandler(byte domainId, NodeCommEventHandler eventHandler, PluginLenovoTMMImpl pluginInstance)
    {
        super(eventHandler, pluginInstance.nmCommands);
        nm20Commands = (Nm20Commands)pluginInstance.nmCommands;
        this.domainId = domainId;
        node = pluginInstance;
    }

    public int start()
    {
        phaseIndex = 0;
        nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, domainId, this);
        return 0;
    }

    @Override
    public int handleEvent(Object obj, Throwable e)
    {
        switch (phaseIndex)
        {
            case 0:
                if (null != e)
                {
                    // before NM init is done, report the default sampling period instead of the error
                    if(!node.NMInitFinished.get() && e.getClass() != PluginCommunicationException.class)
                    {
                        SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
                        samplingPeriods[0] = new SamplingPeriod();

                        // The values come from the static default_samPeriod on
                        // PluginLenovoTMMImpl.
                        samplingPeriods[0].minVal = PluginLenovoTMMImpl.default_samPeriod.minVal;
                        samplingPeriods[0].maxVal = PluginLenovoTMMImpl.default_samPeriod.maxVal;
                        externalEventHandler.handleEvent(samplingPeriods, null);
                    }
                    else
                        externalEventHandler.handleEvent(obj, e);
                    return 0;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)obj;
                byte[] data = ipmiPayloadRes.getAddData();
                // The last byte read is at ianaIdBytesLen + 17, so exactly ianaIdBytesLen + 18
                // bytes are required.
                if(ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18))
                {

                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                int offset = ianaIdBytesLen;
                // The minimum and maximum averaging periods are 16-bit little-endian values at
                // ianaIdBytesLen + 13 and + 15, and the limiting scope byte follows at + 17.
                offset = offset + 13;	//skip Domain id + Global Min/Max
                int minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                offset = offset + 2;
                int maxAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                offset = offset + 2;  // skip max avg
                int limitingScope = ByteArrayUtil.int1FromByteArray(data, offset);

                samplingPeriods = new SamplingPeriod[1];
                samplingPeriods[0] = new SamplingPeriod();

                samplingPeriods[0].minVal = minAvgPeriodSecs;
                samplingPeriods[0].maxVal = maxAvgPeriodSecs;

                // A clear 0x80 bit sets the pin flag; a set bit clears it.
                if ((limitingScope & 0x80) == 0)
                    nm20Commands.setPin(true);
                else
                    nm20Commands.setPin(false);

                if (node.NMInitFinished.get() == false)
                {
                    phaseIndex = 1;
                    new LenovoTMMNodeManagerResumeHandler(this, node).start();
                }
                else
                    externalEventHandler.handleEvent(samplingPeriods, null);
                break;

            // Any error from the resume step is ignored, and the saved periods are reported.
            case 1:  // resume NM
                externalEventHandler.handleEvent(samplingPeriods, null);
                break;
        }
        return 0;
    }
}
