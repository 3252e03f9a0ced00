/*
 * Reads an outlet airflow temperature from the node manager statistics and reports it as a thermal
 * measurement whose current, minimum, maximum and average all hold the same single reading. start
 * sends the statistics request with this handler as the callback, and handleEvent parses the reply
 * according to phaseIndex. If the plugin's NMInitFinished flag is still false, a resume handler
 * runs first, and its callback re-enters handleEvent in phase 1, which reports the saved nodeData.
 * Errors and malformed replies go to the external handler in place of data.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class LenovoTMMGetNodeOutletThermalMeasurementHandler extends  Nm15HandlerBase
{
    private Nm30Commands nm30Commands;
    PluginLenovoTMMImpl node;

    /**
     * Holds the parsed result between phase 0 and phase 1, because the resume callback in phase 1
     * carries no thermal data of its own.
     */
    private ThermalMeasurementData nodeData;

    public LenovoTMMGetNodeOutletThermalMeasurementHandler(NodeCommEventHandler eventHandler,	PluginLenovoTMMImpl nodeRef)
    {
        super(eventHandler, nodeRef.nmCommands);
        node = nodeRef;
        nm30Commands = (Nm30Commands)node.nmCommands;
    }

    public int start()
    {
        PluginLogger.trace(nm30Commands.getBmcIp() + "start get outlet airflow temperature data");
        phaseIndex = 0;
        nm30Commands.getNodeManagerStatistics(true, (byte)0, (byte)5, false, (byte)0, this);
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
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)obj;
                byte[] data = ipmiPayloadRes.getAddData();
                // The reads below go up to index ianaIdBytesLen + 16, so the reply must be exactly
                // ianaIdBytesLen + 17 bytes; any other length is reported as a failure rather than
                // parsed.
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 17))
                {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, ex);
                    return 0;
                }

                int offset = ianaIdBytesLen;
                // Only the single byte right after the IANA prefix is used as the reading.
                int current = ByteArrayUtil.int1FromByteArray(data, offset);

                offset = offset + 16; //skip min,max,average temp
                int status = ByteArrayUtil.int1FromByteArray(data, offset);
                // A clear 0x40 bit in the status byte is reported as a pending measurement, and no
                // data is delivered.
                if ((status & 0x40) == 0)
                {
                    PluginOperationFailedException ex = new PluginOperationFailedException("NM Airflow temperature measurement is pending in the node:" + nm15Commands.getBmcIp());
                    externalEventHandler.handleEvent(null, ex);
                    break;
                }

                nodeData = new ThermalMeasurementData();
                nodeData.currentValue = current;
                nodeData.minValue = current;
                nodeData.maxValue = current;
                nodeData.avgValue = current;
                if (node.NMInitFinished.get() == false)
                {
                    phaseIndex = 1;
                    new LenovoTMMNodeManagerResumeHandler(this, node).start();
                }
                else
                    externalEventHandler.handleEvent(nodeData, null);
                break;

            // Reached when the resume handler calls back; its result and any error are ignored,
            // and the reading saved in phase 0 is reported.
            case 1:  // resume NM
                externalEventHandler.handleEvent(nodeData, null);
            break;

        }
        return 0;
    }
}
