/*
 * Builds the capability set for one node and hands it to the external event handler. start() adds
 * a fixed base set, event capabilities when policyIdShift is 0, and sensor capabilities found
 * through the IPMI instance, then sends the first Node Manager request with this object as its
 * callback. Each reply comes back through handleEvent, which switches on the current phase, reads
 * the result or the error, may add capabilities, sets the next phase and sends the next request.
 * The phase and the response scratch fields are shared across these calls. Errors and replies of
 * unexpected length mostly move on to the next check, and a run ends when nodeCaps is passed to
 * externalEventHandler with a null error.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15Config;
import nm15plugin.Nm15HandlerBase;

/*
Detects the node capabilities step by step: a fixed base set is added first,
then the Node Manager is queried phase by phase and each response decides
which further capabilities are reported.
 */
public class LenovoTMMGetNodeCapabilitiesHandler extends Nm15HandlerBase {
    /**
     * Typed view of the node's nmCommands, cast in the constructor; every request in the chain
     * goes through it.
     */
    private Nm30Commands nm30Commands;

    /**
     * Accumulates capabilities across start() and all phases; the same object is what the external
     * handler finally receives.
     */
    NodeCapabilities nodeCaps;

    /**
     * Phases are not visited strictly in declaration order: CHECK_INLET_TEMP_SENSOR is reached
     * only when the inlet thermal query fails and a thermal sensor number is configured, and
     * several errors jump ahead or end the run.
     */
    enum PHASE {
        CHECK_OUTLET_AIRFLOW_SENSOR,
        CHECK_OUTLET_TEMP_SENSOR,
        CHECK_INLET_TEMP_CAP,
        CHECK_INLET_TEMP_SENSOR,
        CHECK_MEM_POWER_CAP,
        CHECK_CPU_CORE_CONF_CAP,
        CHECK_CPU_POWER_CAP,
        CHECK_HPIO_POWER_CAP,
        CHECK_MIC_POWER_CAP,
        CHECK_CUPS_CAP,
        SET_CUPS_CONFIG,
        CHECK_CUPS_CONFIG
    }

    // for checking reported sensor temperatures
    int validMin = 0;
    /**
     * Both bounds are exclusive in CHECK_INLET_TEMP_SENSOR, so a reading of exactly 0 or 100 does
     * not count as a valid temperature.
     */
    int validMax = 100;

    /**
     * Scratch fields overwritten by each phase that parses a reply; they carry nothing from one
     * phase to the next.
     */
    IpmiPayloadResponse ipmiPayloadRes;
    byte[] data;
    int offset;
    int status;
    /**
     * Source of the inband login settings, the inband command object and the NMInitFinished flag
     * read in the first phase.
     */
    PluginLenovoTMMImpl node;
    
    /**
     * Must be set before each request is sent, because handleEvent picks its branch from this
     * value when the reply arrives.
     */
    private PHASE phase;
    /**
     * The base class receives the same nmCommands object that is cast below.
     */
    public LenovoTMMGetNodeCapabilitiesHandler(NodeCommEventHandler eventHandler, PluginLenovoTMMImpl instance) {
        super(eventHandler, instance.nmCommands);
        nodeCaps = new NodeCapabilities();
        
        this.node = instance;
        // Throws ClassCastException if the node's command object is not an Nm30Commands.
        nm30Commands = (Nm30Commands) this.node.nmCommands;
    }

    /**
     * The return value is always 0; the detected capabilities reach the caller only through
     * externalEventHandler once the phase chain ends.
     */
    public int start() {
        nodeCaps.addCapability(NodeCapabilityType.POWER);
        nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
        nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
        nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);

        // The five event capabilities are added only when policyIdShift is zero.
        if (nm30Commands.policyIdShift == 0) {
            nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
            nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
        }

        nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
        nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
        nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
        nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);


        // Any exception while probing sensors is logged at trace level and skipped; capabilities
        // added before the failure stay in the set, and the Node Manager checks still run.
        try {
            // The plugin name passed here is derived by string replacement, so
            // com.intel.dcm.intf.plugin.PluginMgmt becomes com.intel.dcm.plugin.Nm20Plugin.
            SensorConfig[] configList = nm30Commands.getIpmiInstance().getSensorConfigList(
                    PluginMgmt.class.getName().replace("intf.plugin.PluginMgmt", "plugin.Nm20Plugin"),
                    nm30Commands.getModel(), nm30Commands.getIpmiInstance().getManufacturerId(), nm30Commands.getIpmiInstance().getProductId());

            if (nm30Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.MONITORING_SENSOR, configList)) {
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_SENSOR);
            }
            if (nm30Commands.getIpmiInstance().initTempHealthMonitor()) {
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR);
            }
            if (nm30Commands.getIpmiInstance().initFanFailureMonitor()) {
                nodeCaps.addCapability(NodeCapabilityType.FAN_SPEED_MONITORING);
            }

            if (nm30Commands.getIpmiInstance().initComponentHealthMonitor(nm30Commands.getModel())) {
                nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
            }
        } catch (Exception e) {
            PluginLogger.trace("Detect sensor failed with exception: " + e.getMessage());
        }

        // The phase is set before the request, so the reply is parsed by the first case even if
        // the callback runs at once.
        phase = PHASE.CHECK_OUTLET_AIRFLOW_SENSOR;
        // This first statistics request differs from the outlet temperature request only in its
        // third argument, 4 here and 5 there.
        nm30Commands.getNodeManagerStatistics(true, (byte) 0, (byte) 4, false, (byte) 0, this);
        
        return 0;
    }
    
    /**
     * One call per Node Manager reply; result is the reply payload, or null when error is set, and
     * each branch either sends the next request or finishes the run.
     */
    @Override
    public int handleEvent(Object result, Throwable error) {
        switch (phase) {
            case CHECK_OUTLET_AIRFLOW_SENSOR:
                // Inband capabilities are merged only when all four inband settings are non-empty,
                // whether or not the airflow query failed.
                if (node.inbandAddress.length() > 0 &&
                    node.inbandUser.length() > 0 &&
                    node.inbandPassword.length() > 0 &&
                    node.inbandOsType.length() > 0) {
                    nodeCaps.addCapabilities(node.inbandCommand.getNodeCapabilities());
                }

                if (error != null){
                    // Class equality is used, so a subclass of PluginCommunicationException takes
                    // this branch. Before Node Manager init has finished, such an error makes the
                    // full capability set be reported at once and ends the run.
                    if (!node.NMInitFinished.get() && error.getClass() != PluginCommunicationException.class) {
                        nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
                        nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
                        nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                        nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                        nodeCaps.addCapability(NodeCapabilityType.MEM_PWR_LIMIT);
                        nodeCaps.addCapability(NodeCapabilityType.CORE_CONFIGURATION);
                        nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
                        nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT);
                        nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);
                        externalEventHandler.handleEvent(nodeCaps, null);
                        break;
                    } else {
                        phase = PHASE.CHECK_INLET_TEMP_CAP;
                        nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
                        break;
                    }
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;

                data = ipmiPayloadRes.getAddData();
                // The status byte is the last byte of the reply: with ianaIdBytesLen of 3 the
                // length must be 20 and the status is read at index 19; a status of 0x41 has bit
                // 0x40 set, so AIRFLOW is added.
                if (ipmiPayloadRes.getAddDataLength() != (17 + ianaIdBytesLen)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    phase = PHASE.CHECK_INLET_TEMP_CAP;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
                    break;
                }

                offset = 16 + ianaIdBytesLen;
                status = ByteArrayUtil.int1FromByteArray(data, offset);
                if ((status & 0x40) == 0x40) {
                    nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
                }

                // Reached only after a reply of valid length, whether or not the airflow bit was
                // set.
                phase = PHASE.CHECK_OUTLET_TEMP_SENSOR;
                nm30Commands.getNodeManagerStatistics(true, (byte) 0, (byte) 5, false, (byte) 0, this);
                break;
            // Same reply layout and 0x40 bit test as the airflow phase; an error, a wrong length
            // or a finished check all lead to the inlet thermal query.
            case CHECK_OUTLET_TEMP_SENSOR:
                if(error != null) {
                    phase = PHASE.CHECK_INLET_TEMP_CAP;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
                    break;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;

                data = ipmiPayloadRes.getAddData();
                if (ipmiPayloadRes.getAddDataLength() != (17 + ianaIdBytesLen)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    phase = PHASE.CHECK_INLET_TEMP_CAP;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
                    break;
                }

                offset = 16 + ianaIdBytesLen;
                status = ByteArrayUtil.int1FromByteArray(data, offset);
                if ((status & 0x40) == 0x40) {
                    nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
                }

                phase = PHASE.CHECK_INLET_TEMP_CAP;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
                break;
            // When Node Manager cannot report inlet thermal data, thermal stats are marked
            // unsupported and THERMAL may still come from a direct sensor reading or the IPMI
            // capabilities.
            case CHECK_INLET_TEMP_CAP:
                if(error != null){
                    nm30Commands.setIsNmSupportsThermalStats(false);
                    // A value of -1 skips the sensor reading, and THERMAL is then decided by the
                    // IPMI check below.
                    if (Nm15Config.thermalSensorNum != -1) {
                        phase = PHASE.CHECK_INLET_TEMP_SENSOR;
                        nm30Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
                        break;
                    }

                    // Both conditions must hold: the IPMI capability set supports THERMAL and the
                    // THERMAL sensor exists.
                    if (nm30Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL) &&
                        nm15Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.THERMAL)) {
                        nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                    }

                    phase = PHASE.CHECK_MEM_POWER_CAP;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);
                    break;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;
                // Only the reply length is checked here; the payload bytes are not inspected
                // before THERMAL is added.
                if (ipmiPayloadRes.getAddDataLength() != (18 + ianaIdBytesLen)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                } else {
                    nm30Commands.setIsNmSupportsThermalStats(true);
                    debugPrint("NM supports thermal!");
                    nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                }

                phase = PHASE.CHECK_MEM_POWER_CAP;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);
                break;
            case CHECK_INLET_TEMP_SENSOR:
                if(error != null){
                    phase = PHASE.CHECK_MEM_POWER_CAP;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);
                    break;
                }

                // The reading is expected as an Integer. A value of 25 adds THERMAL, while 0 or
                // 100 do not, because of the exclusive bounds.
                Integer thermalValue = (Integer) result;
                if ((validMin < thermalValue) && (thermalValue < validMax)) {
                    nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                }

                phase = PHASE.CHECK_MEM_POWER_CAP;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2, this);
                break;
            // A reply of the expected length is enough to add both memory power capabilities; an
            // error skips straight to the core configuration check.
            case CHECK_MEM_POWER_CAP:
                if(error != null){
                    phase = PHASE.CHECK_CPU_CORE_CONF_CAP;
                    // This query uses the overload without a trigger argument, unlike the memory
                    // and CPU queries.
                    nm30Commands.getNodeManagerCapabilities((byte) 4, this);
                    break;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;
                if (ipmiPayloadRes.getAddDataLength() != (18 + ianaIdBytesLen)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                } else {
                    debugPrint("NM supports memory power!");
                    nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                    nodeCaps.addCapability(NodeCapabilityType.MEM_PWR_LIMIT);
                }

                phase = PHASE.CHECK_CPU_CORE_CONF_CAP;
                nm30Commands.getNodeManagerCapabilities((byte) 4, this);
                break;
            // As with memory power, only the reply length decides whether CORE_CONFIGURATION is
            // added.
            case CHECK_CPU_CORE_CONF_CAP:
                if(error != null){
                    phase = PHASE.CHECK_CPU_POWER_CAP;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 1, this);
                    break;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;
                if (ipmiPayloadRes.getAddDataLength() != (18 + ianaIdBytesLen)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                } else {
                    nodeCaps.addCapability(NodeCapabilityType.CORE_CONFIGURATION);
                }

                phase = PHASE.CHECK_CPU_POWER_CAP;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 1, this);
                break;
            // Unlike the earlier checks, a failure here is logged at warn level before moving on.
            case CHECK_CPU_POWER_CAP:

                if(error != null){
                    PluginLogger.warn(" Query CPU power capability failed with " + error.toString());

                    phase = PHASE.CHECK_HPIO_POWER_CAP;
                    nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 4, this);
                    break;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;
                if (ipmiPayloadRes.getAddDataLength() != (18 + ianaIdBytesLen)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                } else {
                    debugPrint("NM supports CPU power!");
                    nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
                    nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT);
                }

                phase = PHASE.CHECK_HPIO_POWER_CAP;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 4, this);
                break;
            // The reply is only logged in this phase; no capability is added either way, and both
            // outcomes lead to the same statistics request.
            case CHECK_HPIO_POWER_CAP:
                if(error != null){
                    PluginLogger.warn(" Query MIC power capability failed with " + error.toString());

                    phase = PHASE.CHECK_MIC_POWER_CAP;
                    // The policy id comes from getPowerStatisticsPolicyId for the same domain
                    // value 4 that is passed as the last argument.
                    nm30Commands.getNodeManagerStatistics(true, nm30Commands.getPowerStatisticsPolicyId((byte) 4), (byte) 1, false, (byte) 4, this);
                    break;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;
                if (ipmiPayloadRes.getAddDataLength() != (18 + ianaIdBytesLen)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                } else {
                    debugPrint("NM supports HPIO power!");
                }

                phase = PHASE.CHECK_MIC_POWER_CAP;
                nm30Commands.getNodeManagerStatistics(true, nm30Commands.getPowerStatisticsPolicyId((byte) 4), (byte) 1, false, (byte) 4, this);
                break;
            case CHECK_MIC_POWER_CAP:
                if(error != null) {
                    PluginLogger.warn(" check mic power capability failed with " + error.toString());

                    phase = PHASE.CHECK_CUPS_CAP;
                    nm30Commands.getNodeManagerCupsCapabilities(this);
                    return 0;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;
                if (ipmiPayloadRes.getAddDataLength() != (17 + ianaIdBytesLen)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                } else {
                    // These locals shadow the data and offset fields; the fields keep their values
                    // from earlier phases.
                    byte[] data = ipmiPayloadRes.getAddData();
                    debugPrint("NM supports HPIO power!");
                    int offset = ianaIdBytesLen;
                    offset += 2;
                    // Two-byte little-endian values start two bytes past the IANA id, min first,
                    // then max; bytes 0x2C 0x01 read as 300.
                    int minPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                    offset += 2;
                    int maxPowerLimit = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
                    // A pair of zero limits means no MIC capabilities; any non-zero min or max
                    // adds both.
                    if (minPowerLimit == 0 && maxPowerLimit == 0) {
                        //nothing to do
                    } else {
                        nodeCaps.addCapability(NodeCapabilityType.MIC_POWER);
                        nodeCaps.addCapability(NodeCapabilityType.MIC_PWR_LIMIT);
                    }
                }

                phase = PHASE.CHECK_CUPS_CAP;
                nm30Commands.getNodeManagerCupsCapabilities(this);
                break;
            // A CUPS error or a reply of the wrong length ends the run; a valid reply moves on to
            // writing the CUPS configuration and then reading it back.
            case CHECK_CUPS_CAP:
                if(error != null) {
                    PluginLogger.warn(" Query cups capability failed with " + error.toString());

                    externalEventHandler.handleEvent(nodeCaps, null);
                    break;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;
                // The expected length is 4 + ianaIdBytesLen, so with ianaIdBytesLen of 3 the reply
                // must be 7 bytes long.
                if (ipmiPayloadRes.getAddDataLength() != (4 + ianaIdBytesLen)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    externalEventHandler.handleEvent(nodeCaps, null);
                    break;
                } else {
                    debugPrint("NM supports CUPS !");
                    byte[] data = ipmiPayloadRes.getAddData();
                    if (data[3] == 0) {
                        phase = PHASE.SET_CUPS_CONFIG;
                        nm30Commands.setNodeManagerCupsConfiguration((byte) 30, true, this);
                        break;
                    } else {
                        phase = PHASE.SET_CUPS_CONFIG;
                        nm30Commands.setNodeManagerCupsConfiguration((byte) 30, true, this);
                        break;
                    }
                }
            // The reply to the set request is not inspected; any non-error outcome moves on to
            // reading the configuration back.
            case SET_CUPS_CONFIG:
                if(error != null) {
                    PluginLogger.warn("set cups configuration failed with " + error.toString());

                    externalEventHandler.handleEvent(nodeCaps, null);
                    break;
                }

                phase = PHASE.CHECK_CUPS_CONFIG;
                nm30Commands.getNodeManagerCupsConfiguration(this);
                break;
            // This phase always ends the run, whatever the reply.
            case CHECK_CUPS_CONFIG:
                if(error != null) {
                    PluginLogger.warn(" Query cups configuration failed with " + error.toString());

                    externalEventHandler.handleEvent(nodeCaps, null);
                    break;
                }

                ipmiPayloadRes = (IpmiPayloadResponse) result;
                if (ipmiPayloadRes.getAddDataLength() != (9 + ianaIdBytesLen)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                }
                else {
                    // Bytes 3 and 11 are fixed indices, not offsets from ianaIdBytesLen, and both
                    // must match for DYNAMIC_CUPS_DATA to be added.
                    if (ipmiPayloadRes.getAddData()[3] == 1 && ipmiPayloadRes.getAddData()[11] == 5) {
                        nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);
                    }
                }

                externalEventHandler.handleEvent(nodeCaps, null);
                break;
        }

        // The same 0 is returned whether this call sent another request or finished the run.
        return 0;
    }
}
