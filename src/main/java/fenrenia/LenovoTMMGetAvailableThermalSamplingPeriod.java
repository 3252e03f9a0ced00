/*
 * Reports the minimum and maximum thermal averaging period, in seconds, as a one-element
 * SamplingPeriod array sent to the external handler. When thermal stats are flagged as
 * unsupported, start reports fixed limits at once; otherwise it queries Node Manager capabilities
 * for the inlet thermal trigger. handleEvent uses phaseIndex: phase 0 parses that reply, and on a
 * PluginOperationFailedException it moves to phase 1 to read the system-on status. That status
 * decides whether the shared thermal-stats flag in nm15Commands gets cleared. Paths other than
 * success report a null result, some with an exception.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

import nm15plugin.Nm15HandlerBase;

/**
 *
 * Gets the minimum and maximum values of thermal sampling period (in seconds)
 */
public class LenovoTMMGetAvailableThermalSamplingPeriod extends Nm15HandlerBase {
    // Constructor
    public LenovoTMMGetAvailableThermalSamplingPeriod(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }

    public int start() {
        // Resets the phase so every start begins by parsing the capability reply.
        phaseIndex = 0;

        if (nm15Commands.getIsNmSupportsThermalStats()) {
            nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
        }
        else {
            // thermal stats not supported - report default limits
            SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
            samplingPeriods[0] = new SamplingPeriod();

            // Fixed limits of 1 to 3600 seconds; no request is sent on this path, so handleEvent
            // is not reached.
            samplingPeriods[0].minVal = 1;
            samplingPeriods[0].maxVal = 3600;

            // raise an event with the result and exit the method
            externalEventHandler.handleEvent(samplingPeriods, null);
        }

        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        switch (phaseIndex) {
            case 0:
                if (e != null) {
                    // thermal capability query failed - check the system power state
                    if (e.getClass() == PluginOperationFailedException.class) {
                        PluginLogger.warn("[" + nm15Commands.getBmcIp() +
                                "], get thermal capability failed with exception: " + e.toString() +
                                ", will try to get system power state");
                        phaseIndex++;
                        nm15Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, this);
                        return 0;
                    }
                    else {
                        // record that thermal stats are not supported
                        nm15Commands.setIsNmSupportsThermalStats(false);
                        externalEventHandler.handleEvent(null, null);
                        break;
                    }
                }

                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
                byte[] data = ipmiPayloadRes.getAddData(); // Get additional data bytes

                // Expects ianaIdBytesLen + 18 bytes. The minimum sits 13 bytes after the IANA id
                // and the maximum 15 bytes after it, each two bytes LSB first, e.g. 0x01 0x00
                // gives 1 and 0x10 0x0E gives 3600.
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    // A wrong length reports an exception and leaves the thermal-stats flag
                    // unchanged.
                    externalEventHandler.handleEvent(null, ex);
                }
                else {
                    int offset = ianaIdBytesLen;

                    offset += 13; // skip to the averaging period fields

                    int minAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset); // AD_MIN_AVERAGING_PERIOD_SEC = 2
                    offset += 2;
                    int maxAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset); // AD_MAX_AVERAGING_PERIOD_SEC = 2

                    SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
                    samplingPeriods[0] = new SamplingPeriod();

                    samplingPeriods[0].minVal = minAvgPeriodSecs;
                    samplingPeriods[0].maxVal = maxAvgPeriodSecs;

                    // raise an event with the result
                    externalEventHandler.handleEvent(samplingPeriods, null);
                }
                break;
            case 1:
                if (e != null) {
                    // not supported - just exiting
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                // check the reported system power state
                SystemOnStatusData systemStatus = (SystemOnStatusData)result;
                // Only a system that is on counts as lacking support; when it is off the flag
                // stays set, so a later start queries the capability again.
                if (systemStatus.isSystemOn) {
                    // system is on, so thermal stats are not supported - record this fact
                    nm15Commands.setIsNmSupportsThermalStats(false);
                }

                // In both power states the caller gets no periods and no error.
                externalEventHandler.handleEvent(null, null);
                break;
            default:
                break;
        }

        return 0;
    }
}
