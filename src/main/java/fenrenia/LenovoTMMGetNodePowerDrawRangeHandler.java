/*
 * Works out the node's power draw range through a chain of node manager requests, each answered by
 * a call back into handleEvent, with the phase field choosing how the reply is read and what to
 * send next. It first queries power statistics to decide whether HPIO limits are present (bMic),
 * then asks for the power range; failures there fall back to the capabilities request. The
 * capabilities path also stores correction time, averaging period, the pin flag and
 * nodePowerDrawRange on the shared Nm30Commands, and may write the hardcoded 1..32767 watt range
 * to the node before setting NMInitFinished. Each path ends with one call to the external handler,
 * carrying a range or an error.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class LenovoTMMGetNodePowerDrawRangeHandler  extends  Nm15HandlerBase
{
    private Nm30Commands nm30Commands;

    enum PHASE {
        P_CHECK_MIC,
        P_GET_DRAWRANGE,
        P_GET_NM15GETDRAWRANGE,
        P_WORKAROUND,
    }

    /**
     * Cast from obj on every callback before the phase is checked, so it holds the reply to
     * whichever request the current phase sent.
     */
    private IpmiPayloadResponse ipmiPayloadRes;
    /**
     * Fallback bounds in watts: they become the reported range when no usable limit is read, and
     * they are the range written to the node in P_WORKAROUND.
     */
    private int hardcodeMinPowerDrawWatts = 1;
    private int hardcodeMaxPowerDrawWatts = 32767;

    private PowerDrawRange powerDrawRange;
    private PHASE phase;
    /**
     * True when the statistics reply in P_CHECK_MIC carried a nonzero minimum or maximum limit; in
     * that case P_GET_DRAWRANGE keeps the hardcoded range instead of the node's values.
     */
    private boolean bMic = false;
    private PluginLenovoTMMImpl node;

    public LenovoTMMGetNodePowerDrawRangeHandler(NodeCommEventHandler eventHandler,	PluginLenovoTMMImpl pluginInstance)
    {
        super(eventHandler, pluginInstance.nmCommands);
        node = pluginInstance;
        nm30Commands = (Nm30Commands)node.nmCommands;
        powerDrawRange = new PowerDrawRange();
    }


    public int start()
    {
        phase = PHASE.P_CHECK_MIC;
        nm30Commands.getNodeManagerStatistics(true, nm30Commands.getPowerStatisticsPolicyId((byte)4), (byte)1, false, (byte)4,	this);
        return 0;
    }

    @Override
    public int handleEvent(Object obj, Throwable e)
    {
        ipmiPayloadRes = (IpmiPayloadResponse)obj;
        switch (phase)
        {
            // check if MIC supported
            case P_CHECK_MIC:
                if (e != null)
                {
                    // Uses exact class equality, so a subclass of PluginCommunicationException
                    // takes the hardcoded-range branch below unless NM init has already finished.
                    if ((e.getClass() == PluginCommunicationException.class) || (node.NMInitFinished.get() == true))
                    {
                        phase = PHASE.P_GET_NM15GETDRAWRANGE;
                        nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,	this);
                        return 0;
                    }

                    // Before NM init finishes, any other failure is answered with the fallback
                    // range 1..32767 and an efficientPowerDraw of -1 rather than an error.
                    powerDrawRange.minPowerDraw = hardcodeMinPowerDrawWatts;
                    powerDrawRange.maxPowerDraw = hardcodeMaxPowerDrawWatts;
                    powerDrawRange.efficientPowerDraw = -1;
                    externalEventHandler.handleEvent(powerDrawRange, null);
                    return 0;
                }

                // An unexpected length is not fatal here; bMic is cleared and the power range
                // request is still sent.
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 17))
                {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    bMic = false;
                }
                else
                {
                    byte[] data = ipmiPayloadRes.getAddData();
                    debugPrint("NM supports HPIO power!");

                    int offset = ianaIdBytesLen;
                    offset = offset + 2; // skip current value
                    // Both limits are 16-bit little-endian values, at ianaIdBytesLen + 2 and + 4;
                    // for example, 0 and 0 gives bMic false, while 0 and 250 gives true.
                    int minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                    offset = offset + 2;
                    int maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                    if ((minPowerLimit == 0) && (maxPowerLimit == 0))
                        bMic = false;
                    else
                        bMic = true;
                }

                phase = PHASE.P_GET_DRAWRANGE;
                nm30Commands.getNodeManagerPowerRange((byte) 0, this);
                break;

            case P_GET_DRAWRANGE:
                if (e != null)
                {
                    phase = PHASE.P_GET_NM15GETDRAWRANGE;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger,	this);
                    return 0;
                }

                // Any reply other than exactly ianaIdBytesLen + 10 bytes falls back to the
                // capabilities request instead of failing.
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 10))
                {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    phase = PHASE.P_GET_NM15GETDRAWRANGE;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, this);
                }
                else
                {
                    byte[] data = ipmiPayloadRes.getAddData();
                    // Reads the 16-bit value at ianaIdBytesLen + 4 as the maximum, and the one at
                    // ianaIdBytesLen + 8 as the efficient power draw.
                    int offset = ianaIdBytesLen + 4;	// skip global min/max
                    int maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                    offset = offset + 2 + 2;	// skip node min/max
                    int efficientPowerDraw = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                    powerDrawRange.minPowerDraw = hardcodeMinPowerDrawWatts;
                    powerDrawRange.maxPowerDraw = hardcodeMaxPowerDrawWatts;
                    powerDrawRange.efficientPowerDraw = -1;
                    // The node's values are used only without bMic, and a maximum of 0 becomes
                    // 32767; for example, a reply of max 0 and efficient 180 reports 1..32767 with
                    // efficient 180.
                    if (bMic == false)
                    {
                        if (0 == maxPowerLimit)
                            maxPowerLimit = hardcodeMaxPowerDrawWatts;
                        powerDrawRange.maxPowerDraw = maxPowerLimit;
                        powerDrawRange.efficientPowerDraw = efficientPowerDraw;

                    }
                    externalEventHandler.handleEvent(powerDrawRange, null);
                }
                break;

            case P_GET_NM15GETDRAWRANGE:
                if (null != e)
                {
                    PluginLogger.error("Get PowerDrawRange failed with error: " + e.toString());
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                byte[] data = ipmiPayloadRes.getAddData();
                // Reads reach index ianaIdBytesLen + 17, so the reply must be exactly
                // ianaIdBytesLen + 18 bytes.
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18))
                {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    e = new PluginOperationFailedException("Additional data result unexpected!");
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }

                // Past the prefix, the maximum sits at 1, the minimum at 3, the correction time as
                // a four-byte value at 5, the averaging period at 13 and the limiting scope byte
                // at 17.
                int offset = ianaIdBytesLen;
                offset++; //skip domain id
                int maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                offset = offset + 2; //skip nodegm_powerlimit
                int minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                offset = offset + 2; //skip nodegn_powerlimit
                // Stored on the shared Nm30Commands, not in the reported range.
                nm30Commands.nodeMinCorrectionTime = ByteArrayUtil.intFromByteArrayLsbFirst(data, offset);

                offset = offset + 8; //skip min correction time Dword + node capability DWord
                nm30Commands.nodeMinAvgPeriodSecs = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);

                offset = offset + 4; //skip min averaging period 16 bits + True efficient power draw
                int limitingScope = ByteArrayUtil.int1FromByteArray(data, offset);

                // A clear 0x80 bit turns the pin flag on; a set bit turns it off.
                if ((limitingScope & 0x80) == 0)
                    nm30Commands.setPin(true);
                else
                    nm30Commands.setPin(false);

                // The reported range starts at 0, while the range stored on the node commands
                // starts at 1 watt.
                powerDrawRange.minPowerDraw = 0;
                powerDrawRange.maxPowerDraw = maxPowerLimit;

                // set node data
                nm30Commands.nodePowerDrawRange.minPowerDraw = hardcodeMinPowerDrawWatts;
                nm30Commands.nodePowerDrawRange.maxPowerDraw = maxPowerLimit;

                // If the node already reports exactly 1..32767 watts, nothing is written and init
                // is marked finished; otherwise that range is written to the node first.
                if ((minPowerLimit == hardcodeMinPowerDrawWatts) && (maxPowerLimit == hardcodeMaxPowerDrawWatts))
                {
                    node.NMInitFinished.set(true);
                    externalEventHandler.handleEvent(powerDrawRange, null);
                    break;
                }

                phase = PHASE.P_WORKAROUND;
                nm30Commands.setNodeManagerPowerDrawRange(hardcodeMinPowerDrawWatts, hardcodeMaxPowerDrawWatts, this);
                break;

            case P_WORKAROUND:
                // On success the reported maximum becomes 32767. On failure only a warning is
                // logged, and the range built in the previous phase (minimum 0 and the node's own
                // maximum) is still reported.
                if (null == e)
                {
                    powerDrawRange.minPowerDraw = 0;
                    powerDrawRange.maxPowerDraw = hardcodeMaxPowerDrawWatts;
                    nm30Commands.nodePowerDrawRange.minPowerDraw = hardcodeMinPowerDrawWatts;
                    nm30Commands.nodePowerDrawRange.maxPowerDraw = hardcodeMaxPowerDrawWatts;
                }
                else
                    PluginLogger.warn("Update the power draw range failed with exception: " + e.toString());

                // Init is marked finished whether or not the write succeeded.
                node.NMInitFinished.set(true);
                externalEventHandler.handleEvent(powerDrawRange, null);
                break;
        }
        return 0;
    }
}
