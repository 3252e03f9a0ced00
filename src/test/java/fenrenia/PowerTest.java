/*
 * Runs the power jobs of connected nodes: outlet temperature and airflow, sampling periods, draw
 * ranges, setting, removing and clearing power control policies, and resuming an unfinished NM
 * init. Besides checking each job's answer, many tests read the policy the BMC now holds through
 * SimulatedBmc.of(address) and decode it with bmcPolicy, so they see what reached the device. The
 * class shares one harness, so each test uses its own addresses.
 */
package fenrenia;

import static fenrenia.PluginHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Properties;

import ni.ipmilib.SimulatedBmc;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.nmlib.Nm30Commands;

import org.junit.jupiter.api.Test;

class PowerTest extends PluginTestBase {

    /**
     * Only the limit is set on a fresh ControlPolicy.
     */
    private static ControlPolicy limit(int watts) {
        ControlPolicy policy = new ControlPolicy();
        policy.setLimit(watts);
        return policy;
    }

    private static PluginHarness.Answer setLimit(PluginLenovoTMMImpl node, StatisticsDomainId domain, int watts)
            throws Exception {
        return call(h -> node.setNodePowerControlPolicyEx(h, limit(watts), domain));
    }

    private static PluginHarness.Answer remove(PluginLenovoTMMImpl node, StatisticsDomainId domain) throws Exception {
        return call(h -> node.removeNodePowerControlPolicyEx(h, domain));
    }

    /** The policy the BMC holds: {flags byte, limit, correction ms, statistics period s}. */
    private static int[] bmcPolicy(String address, int domain, int policyId) throws Exception {
        // Reads the policy at fixed offsets: flags at byte 3, the limit as two bytes LSB first
        // from byte 6, the correction time from byte 8 and the statistics period as two bytes from
        // byte 14. The tests use the PluginOperationFailedException thrown for a missing policy to
        // check that it was removed.
        byte[] data = SimulatedBmc.of(address).nmPolicy(domain, policyId).getAddData();
        return new int[] {data[3], ByteArrayUtil.int2FromByteArrayLsbFirst(data, 6),
            ByteArrayUtil.intFromByteArrayLsbFirst(data, 8), ByteArrayUtil.int2FromByteArrayLsbFirst(data, 14)};
    }

    private static PowerDrawRange drawRange(PluginLenovoTMMImpl node, StatisticsDomainId domain) throws Exception {
        return (PowerDrawRange) call(h -> node.getNodePowerDrawRange(h, domain)).result();
    }

    private static void assertRange(int min, int max, int efficient, PowerDrawRange range) {
        // Compares one joined string so that a failure shows all three values; domain ranges are
        // expected to give -1 as their efficient draw.
        assertEquals(min + ".." + max + " " + efficient,
                range.minPowerDraw + ".." + range.maxPowerDraw + " " + range.efficientPowerDraw);
    }

    private static String periods(PluginHarness.Answer answer) {
        // Only the first sampling period is checked.
        SamplingPeriod period = ((SamplingPeriod[]) answer.result())[0];
        return period.minVal + ".." + period.maxVal;
    }

    @Test
    void outletTemperatureAndAirflow() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.4.1", "outletTemp=41", "airflow=60");
        ThermalMeasurementData outlet = (ThermalMeasurementData) call(node::getNodeOutletThermalMeasurement).result();
        // The average is expected to equal the current reading.
        assertEquals(41, outlet.currentValue);
        assertEquals(41, outlet.avgValue);
        assertEquals(60, ((AirflowMeasurementData) call(node::getNodeAirflowMeasurement).result()).currentValue);

        // Without an outlet sensor the job answers with a "not supported" error.
        PluginLenovoTMMImpl noOutlet = harness.connected("127.0.4.2", "outletTemp=");
        assertTrue(call(noOutlet::getNodeOutletThermalMeasurement).error().getMessage().contains("not supported"));
    }

    @Test
    void availableSamplingPeriods() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.4.3");
        assertEquals("1..3600", periods(call(node::getAvailableThermalSamplingPeriods)));
        assertEquals("1..3600", periods(call(h -> node.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.HPIO))));
        // The dynamic data domain is expected to allow a period of 0, while the other domains
        // start at 1.
        assertEquals("0..3600", periods(call(h -> node.getAvailablePowerSamplingPeriodsEx(h,
                StatisticsDomainId.DYNAMIC_CUPS_DATA))));
        PluginLenovoTMMImpl noMemory = harness.connected("127.0.4.4", "domain.2=");
        // MEMORY maps to domain 2, so a device without that domain answers with an error naming
        // it.
        assertTrue(call(h -> noMemory.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.MEMORY)).error()
                .getMessage().contains("domain 2 is not there"));
    }

    @Test
    void samplingPeriodSetsTheStatisticsPolicyOfTheDomain() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.4.5");
        assertNull(call(h -> node.setPowerSamplingPeriodEx(h, 30, StatisticsDomainId.ENTIRE_PLATFORM)).error());
        assertNull(call(h -> node.setPowerSamplingPeriodEx(h, 120, StatisticsDomainId.HPIO)).error());
        // The period lands in the statistics policy: id 0x13 in domain 0 for the platform and id
        // 0x14 in domain 4 for HPIO. The platform policy is also expected to carry flags 0x60 and
        // a limit of 750.
        int[] platform = bmcPolicy("127.0.4.5", 0, 0x13);
        assertEquals(0x60, platform[0]);
        assertEquals(750, platform[1]);
        assertEquals(30, platform[3]);
        assertEquals(120, bmcPolicy("127.0.4.5", 4, 0x14)[3]);

        // 5000 s is out of range for CPU. Dynamic data accepts 600 but refuses 4000, in line with
        // its 0..3600 range above.
        PluginHarness.Answer tooLong = call(h -> node.setPowerSamplingPeriodEx(h, 5000, StatisticsDomainId.CPU));
        assertEquals("The sampling period is out of range!", tooLong.error().getMessage());
        assertNull(call(h -> node.setPowerSamplingPeriodEx(h, 600, StatisticsDomainId.DYNAMIC_CUPS_DATA)).error());
        assertEquals("The sampling period is out of range!", call(h -> node.setPowerSamplingPeriodEx(h, 4000,
                StatisticsDomainId.DYNAMIC_CUPS_DATA)).error().getMessage());
    }

    @Test
    void powerDrawRangeOfNodeManager40AndOfTheDomains() throws Exception {
        // With domain 4 set to 5,60,0, the platform range is expected to be 1..750 with an
        // efficient draw of 420. The unchanged sample device and a powered-off one give the full
        // 1..32767 with no efficient value.
        PluginLenovoTMMImpl node = harness.connected("127.0.4.6", "domain.4=5,60,0");
        assertRange(1, 750, 420, drawRange(node, StatisticsDomainId.ENTIRE_PLATFORM));
        assertRange(40, 330, -1, drawRange(node, StatisticsDomainId.CPU));
        assertRange(5, 60, -1, drawRange(node, StatisticsDomainId.HPIO));
        assertRange(1, 32767, -1, drawRange(harness.connected("127.0.4.7"), StatisticsDomainId.ENTIRE_PLATFORM));
        assertRange(1, 32767, -1, drawRange(harness.connected("127.0.4.8", "systemOn=false"),
                StatisticsDomainId.ENTIRE_PLATFORM));
    }

    @Test
    void powerDrawRangeOfNodeManager30IsWidened() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.4.9", "nmVersion=5", "domain.4=5,60,0");
        // With nmVersion=5 the node is expected to act as NM 3.0, and the order of these calls is
        // what the test checks. A 5000 W limit is first refused against a maximum of 750. Reading
        // the draw range then widens it to 0..32767, kept in nodePowerDrawRange, and after that
        // the same limit is accepted.
        assertTrue(setLimit(node, StatisticsDomainId.ENTIRE_PLATFORM, 5000).error().getMessage()
                .contains("maxPowerLimit=750"));
        assertRange(0, 32767, 0, drawRange(node, StatisticsDomainId.ENTIRE_PLATFORM));
        assertEquals(32767, ((Nm30Commands) node.nmCommands).nodePowerDrawRange.maxPowerDraw);
        assertNull(setLimit(node, StatisticsDomainId.ENTIRE_PLATFORM, 5000).error());
    }

    @Test
    void controlPolicyIsSetOnceWithinTheDomainRange() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.4.10");
        assertNull(setLimit(node, StatisticsDomainId.CPU, 200).error());
        // The CPU limit lands in domain 1 as policy id 5, with flags 0x71, 200 W and a 1000 ms
        // correction time.
        int[] cpu = bmcPolicy("127.0.4.10", 1, 5);
        assertEquals(0x71, cpu[0]);
        assertEquals(200, cpu[1]);
        assertEquals(1000, cpu[2]);

        // The policy is deleted on the BMC alone. Setting the same 200 W again must succeed
        // without writing it back, so the BMC still lacks it; only the different limit of 210 is
        // written again.
        SimulatedBmc.of("127.0.4.10").removeNmPolicy(1, 5);
        assertNull(setLimit(node, StatisticsDomainId.CPU, 200).error());
        assertThrows(PluginOperationFailedException.class, () -> bmcPolicy("127.0.4.10", 1, 5));
        assertNull(setLimit(node, StatisticsDomainId.CPU, 210).error());
        assertEquals(210, bmcPolicy("127.0.4.10", 1, 5)[1]);

        // 20 W is below the CPU domain's minimum of 40, so the whole message is checked.
        assertEquals("Limit is not between min-max, customlimit=20, minPowerLimit=40, maxPowerLimit=330",
                setLimit(node, StatisticsDomainId.CPU, 20).error().getMessage());
    }

    @Test
    void hardCappingDropsTheCorrectionTimeOfThePlatformPolicy() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.4.11");
        assertNull(setLimit(node, StatisticsDomainId.ENTIRE_PLATFORM, 500).error());
        // Without hard capping, the platform policy (domain 0, id 4) keeps a 1000 ms correction
        // time.
        assertEquals(1000, bmcPolicy("127.0.4.11", 0, 4)[2]);
        Properties props = new Properties();
        props.setProperty("BMC_ADDRESS", "127.0.4.11");
        props.setProperty("BMC_USER", "USERID");
        props.setProperty("BMC_PASSWORD", "PASSW0RD");
        // Once hard capping is on, the platform policy is expected to get 0 ms, while the memory
        // policy (domain 2, id 6) keeps 1000 ms.
        props.setProperty("HARD_CAPPING", "True");
        assertTrue(node.setNodeProperties(props));
        assertNull(setLimit(node, StatisticsDomainId.ENTIRE_PLATFORM, 450).error());
        assertEquals(0, bmcPolicy("127.0.4.11", 0, 4)[2]);
        assertNull(setLimit(node, StatisticsDomainId.MEMORY, 50).error());
        assertEquals(1000, bmcPolicy("127.0.4.11", 2, 6)[2]);
    }

    @Test
    void removeNeedsAPolicy() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.4.12");
        // Removing a policy that was never set answers with an error naming policy id 6.
        assertTrue(remove(node, StatisticsDomainId.MEMORY).error().getMessage().contains("No policy 6"));
        assertNull(setLimit(node, StatisticsDomainId.MEMORY, 60).error());
        assertNull(remove(node, StatisticsDomainId.MEMORY).error());
        assertThrows(PluginOperationFailedException.class, () -> bmcPolicy("127.0.4.12", 2, 6));
    }

    @Test
    void clearAllRemovesEveryPolicy() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.4.13");
        assertNull(setLimit(node, StatisticsDomainId.CPU, 200).error());
        assertNull(setLimit(node, StatisticsDomainId.HPIO, 40).error());
        assertNull(call(h -> node.setPowerSamplingPeriodEx(h, 30, StatisticsDomainId.MEMORY)).error());

        // Clearing must remove the CPU and HPIO limit policies and the memory statistics policy on
        // the BMC. The node must also stop treating CPU policy 5 as set, yet still accept a new
        // limit and its removal afterwards.
        assertNull(call(node::clearAllNodePowerControlPolicies).error());
        assertTrue(remove(node, StatisticsDomainId.CPU).error().getMessage().contains("No policy 5"));
        assertThrows(PluginOperationFailedException.class, () -> bmcPolicy("127.0.4.13", 4, 8));
        assertThrows(PluginOperationFailedException.class, () -> bmcPolicy("127.0.4.13", 2, 0x13));
        assertNull(setLimit(node, StatisticsDomainId.CPU, 200).error());
        assertNull(remove(node, StatisticsDomainId.CPU).error());
    }

    @Test
    void unfinishedNodeManagerInitIsResumedByAJob() throws Exception {
        PluginLenovoTMMImpl node = harness.connected("127.0.4.14");
        // Marks the NM init unfinished and clears the version. The next job must finish the init,
        // restoring version 4.0, before it answers with the outlet reading of 38, and it must
        // leave NMisResuming false.
        node.NMInitFinished.set(false);
        node.nmCommands.setNmVersion("");
        assertEquals(38, ((ThermalMeasurementData) call(node::getNodeOutletThermalMeasurement).result()).currentValue);
        assertTrue(node.NMInitFinished.get());
        assertEquals("4.0", node.nmCommands.getNmVersion());
        assertFalse(node.NMisResuming.get());
    }
}
