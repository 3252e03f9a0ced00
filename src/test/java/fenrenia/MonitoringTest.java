/*
 * Runs the monitoring jobs of connected nodes against per-address device files and checks what
 * they answer: system info, power state, the capability set after a connect, sensor readings and
 * their health, and the Redfish inventory, SEL and clock. The class shares one harness, so each
 * test uses its own addresses, and each device file starts from the sample device with only the
 * listed changes. Several tests ask for capabilities first because health data is expected to gain
 * its Redfish entries only after that call.
 */
package fenrenia;

import static fenrenia.PluginHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MonitoringTest extends PluginTestBase {

    /**
     * Asks for the capabilities through a job and probes every capability type into an EnumSet, so
     * sets compare regardless of order.
     */
    private static Set<NodeCapabilityType> capabilities(PluginLenovoTMMImpl node) throws Exception {
        NodeCapabilities caps = (NodeCapabilities) call(node::getNodeCapabilities).result();
        Set<NodeCapabilityType> set = EnumSet.noneOf(NodeCapabilityType.class);
        for (NodeCapabilityType type : NodeCapabilityType.values()) {
            if (caps.isCapabilitySupported(type)) {
                set.add(type);
            }
        }
        return set;
    }

    /**
     * Capabilities every connected node in these tests is expected to report, whatever its device
     * file leaves out.
     */
    private static final Set<NodeCapabilityType> BASE = EnumSet.of(NodeCapabilityType.POWER,
            NodeCapabilityType.CONTROL_POWER_LIMIT, NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS,
            NodeCapabilityType.MONITORING_SEL_STATUS, NodeCapabilityType.POWER_ON, NodeCapabilityType.SOFT_POWER_OFF,
            NodeCapabilityType.HARD_POWER_OFF, NodeCapabilityType.POWER_IN_CORRECTION_TIME,
            NodeCapabilityType.MONITORING_SENSOR, NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR,
            NodeCapabilityType.FAN_SPEED_MONITORING);

    /**
     * Capabilities that come with the sample device's full set of NM readings and domains; the
     * lean device below drops most of them.
     */
    private static final Set<NodeCapabilityType> NM = EnumSet.of(NodeCapabilityType.AIRFLOW,
            NodeCapabilityType.OUTLET_THERMAL, NodeCapabilityType.THERMAL, NodeCapabilityType.MEM_POWER,
            NodeCapabilityType.MEM_PWR_LIMIT, NodeCapabilityType.CORE_CONFIGURATION, NodeCapabilityType.CPU_POWER,
            NodeCapabilityType.CPU_PWR_LIMIT, NodeCapabilityType.DYNAMIC_CUPS_DATA);

    /**
     * Capabilities added when the device offers Redfish.
     */
    private static final Set<NodeCapabilityType> REDFISH = EnumSet.of(
            NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY, NodeCapabilityType.SEL_LOG_CAPABILITY);

    /**
     * Builds a new EnumSet so the constants stay untouched. EnumSet.copyOf throws on an empty
     * collection unless it is itself an EnumSet, and every caller passes an EnumSet first.
     */
    private static Set<NodeCapabilityType> union(Set<NodeCapabilityType> first, Set<NodeCapabilityType> second,
            NodeCapabilityType... more) {
        Set<NodeCapabilityType> set = EnumSet.copyOf(first);
        set.addAll(second);
        set.addAll(List.of(more));
        return set;
    }

    @Test
    void sysInfoComesFromTheBmc() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.3.1");
        NodeSysInfo info = (NodeSysInfo) call(node::getNodeSysInfo).result();
        assertEquals("4.20", info.nodeFirmwareVer);
        assertEquals("Lenovo Node Manager 4.0", info.nodeDesc);
        assertEquals("08:94:ef:5a:11:c2", info.nodeMacAddress);
        assertEquals("08:94:EF:5A:11:C2", info.nodePlatformId);
        assertEquals("Lenovo ThinkSystem SR650", info.deviceModel);
        assertEquals("J30A1B2C", info.assetTag);
        assertEquals("RACK07-U12", info.userDefinedTag);
        assertEquals("5A3E1C20-7B4D-11E8-9C2D-0894EF5A11C2", info.systemGuid);
        // The URL is built from the sample device's HTTPS port; the next test covers the HTTP
        // fallback.
        assertEquals("https://127.0.3.1:443", info.mngConsoleURL);
        assertFalse(info.hasTMMLicense);
        // Unlike the plug-in-wide set in ActivatorTest, a connected node is expected to list
        // health monitoring.
        assertTrue(capabilities(node).contains(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY));
    }

    @Test
    void consoleUrlFallsBackToHttpAndIsNoneWhenBothAreOff() throws Exception {
        // With HTTPS at 0 the URL uses the HTTP port, and with both ports at 0 there is no URL.
        // The imm3 and firmware changes also change the description, and firmware 2.5 is expected
        // to read as 2.05.
        NodeSysInfo http = (NodeSysInfo) call(harness.connected("127.0.3.2", "httpsPort=0", "httpPort=8080",
                "imm3=false", "firmware=2.5")::getNodeSysInfo).result();
        assertEquals("http://127.0.3.2:8080", http.mngConsoleURL);
        assertEquals("Lenovo Grantley", http.nodeDesc);
        assertEquals("2.05", http.nodeFirmwareVer);
        NodeSysInfo none = (NodeSysInfo) call(harness.connected("127.0.3.3", "httpsPort=0", "httpPort=0")
                ::getNodeSysInfo).result();
        assertNull(none.mngConsoleURL);
    }

    @Test
    void powerStateNeedsTheIpmiCapabilitiesOfAConnect() throws Exception {
        SystemOnStatusData on = (SystemOnStatusData) call(harness.connected("127.0.3.4")::getNodePowerOnOffState)
                .result();
        assertTrue(on.isSystemOn);
        assertFalse(on.isLicensed);
        SystemOnStatusData off = (SystemOnStatusData) call(harness.connected("127.0.3.5", "systemOn=false")
                ::getNodePowerOnOffState).result();
        assertFalse(off.isSystemOn);

        // A node that never connected has no IPMI capabilities yet. The job therefore answers
        // through its handler with a "not supported" error instead of throwing.
        PluginHarness.Answer unconnected = call(harness.node("127.0.3.4")::getNodePowerOnOffState);
        assertTrue(unconnected.error().getMessage().contains("not supported"));
    }

    @Test
    void capabilitiesOfAFullNodeWithRedfishAndInband() throws Exception {
        // The device file is written on its own because this node needs inband properties, which
        // connected() cannot pass. The connect job must then answer true.
        PluginHarness.device("127.0.3.6");
        PluginLenovoTMMImpl node = harness.node("127.0.3.6", "INBAND_ADDRESS=127.0.3.6", "INBAND_USERNAME=root",
                "INBAND_PASSWORD=secret", "INBAND_OS_TYPE=Windows");
        assertEquals(true, call(node::connect).result());
        // On top of the base, NM and Redfish sets, this node is expected to add MIC power, MIC
        // limit and node CPU utilisation.
        assertEquals(union(union(BASE, NM), REDFISH, NodeCapabilityType.MIC_POWER, NodeCapabilityType.MIC_PWR_LIMIT,
                NodeCapabilityType.MONITORING_NODE_CPU_UTIL), capabilities(node));
    }

    @Test
    void capabilitiesFollowWhatTheNodeManagerOffers() throws Exception {
        // Drops the airflow, outlet and inlet temperature, dynamic and memory-domain entries, sets
        // domain 4 to 5,60,0 and turns off the boot-time policy and Redfish. Of the NM set, only
        // thermal and CPU power are expected to remain.
        String[] lean = {"airflow=", "outletTemp=", "cups=", "domain.4=5,60,0", "inletTemp=", "bootTimePolicy=false",
            "domain.2=", "redfish=false"};
        assertEquals(union(BASE, Set.of(), NodeCapabilityType.THERMAL, NodeCapabilityType.CPU_POWER,
                NodeCapabilityType.CPU_PWR_LIMIT), capabilities(harness.connected("127.0.3.7", lean)));

        // Dropping sensor 1 as well takes away THERMAL, so thermal support is expected to rest on
        // that sensor.
        PluginLenovoTMMImpl noInletSensor = harness.connected("127.0.3.8", plus(lean, "sensor.1="));
        assertEquals(union(BASE, Set.of(), NodeCapabilityType.CPU_POWER, NodeCapabilityType.CPU_PWR_LIMIT),
                capabilities(noInletSensor));

        // A powered-off system still reports the full base, NM and Redfish sets.
        assertEquals(union(BASE, union(NM, REDFISH)), capabilities(harness.connected("127.0.3.9", "systemOn=false")));
    }

    /**
     * Returns a copy one element longer with the extra change last, leaving the original array as
     * it was so lean can be reused.
     */
    private static String[] plus(String[] changes, String more) {
        String[] all = Arrays.copyOf(changes, changes.length + 1);
        all[changes.length] = more;
        return all;
    }

    @Test
    void sensorsAndTheirHealthMergedWithRedfish() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.3.10");
        assertEquals(Map.of("Ambient Inlet Temp", 23.0, "Exhaust Temp", 38.0, "Fan 1 Tach", 7200.0,
                "PSU1 Input Power", 310.0, "Planar 12V", 12.1), call(node::getAllSensorData).result());

        // The thresholds are set directly, not through a job, and only sensors that have a
        // threshold show up in health data. Exhaust Temp reads 38, above its upper limit of 30, so
        // it is Critical. Planar 12V reads 12.1, within 11..13, so it is OK.
        node.setSensorsThreshold(List.of(threshold("Exhaust Temp", 0, 30), threshold("Planar 12V", 11, 13)));
        assertEquals(Map.of("Exhaust Temp", "Critical", "Planar 12V", "OK"), call(node::getHealthData).result());
        // After capabilities are asked for, health data also carries the Processors, Memory and
        // PowerSupplies entries.
        capabilities(node);
        assertEquals(Map.of("Exhaust Temp", "Critical", "Planar 12V", "OK", "Processors", "OK", "Memory", "OK",
                "PowerSupplies", "Warning"), call(node::getHealthData).result());
    }

    private static UnhealthySensorThresholdData threshold(String name, int lower, int upper) {
        UnhealthySensorThresholdData threshold = new UnhealthySensorThresholdData();
        threshold.sensorName = name;
        threshold.lowerThreshold = lower;
        threshold.upperThreshold = upper;
        return threshold;
    }

    @Test
    void redfishInventorySelAndClock() throws Exception {
        // Overrides one inventory entry to show that the answer follows the device file.
        PluginLenovoTMMImpl node = harness.connected("127.0.3.11", "inventory.Memory=8x 16 GB");
        capabilities(node);
        assertEquals(Map.of("Processors", "2x Intel Xeon Gold 6130", "Memory", "8x 16 GB", "Storage",
                "4x 960 GB SATA SSD"), call(node::getInventoryInformationMeasurement).result());
        // The sample SEL holds three entries.
        assertEquals(3, ((Map<?, ?>) call(node::getSelLogEntryList).result()).size());
        // The time-limited list takes a time and a span in seconds, here 432000 s or five days.
        // Two of the three entries are expected to fall inside it, in this order.
        Map<?, ?> lastDays = (Map<?, ?>) call(h -> node.getTimeLimitedSelLogEntryList(h,
                ZonedDateTime.parse("2026-12-06T00:00Z"), 432000L)).result();
        assertEquals(List.of("System boot", "PSU2 input lost"), List.copyOf(lastDays.values()));
        ZonedDateTime clock = (ZonedDateTime) call(node::getEntityTimeStamp).result();
        // The BMC clock must lie within 5 seconds of the local clock, compared in epoch seconds.
        assertTrue(Math.abs(clock.toEpochSecond() - System.currentTimeMillis() / 1000) < 5);
    }

    @Test
    void redfishJobsWithoutRedfishAreUnsupported() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.3.12", "redfish=false");
        capabilities(node);
        // Every Redfish job, including one with extra arguments wrapped in a lambda, must answer
        // through its handler with exactly this exception class and message.
        for (PluginHarness.Job job : List.<PluginHarness.Job>of(node::getInventoryInformationMeasurement,
                node::getSelLogEntryList, node::getEntityTimeStamp,
                h -> node.getTimeLimitedSelLogEntryList(h, ZonedDateTime.now(), 60L))) {
            Throwable error = call(job).error();
            assertEquals(PluginUnsupportedOperationException.class, error.getClass());
            assertEquals("Redfish capability not support", error.getMessage());
        }
    }
}
