/*
 * Checks the plug-in's OSGi registration and its fixed description. The Activator must publish a
 * PluginMgmt service and withdraw it on stop. The node properties must come in an exact order with
 * exact options, the plug-in-wide capability set must leave out a known list of types, and a new
 * node must set up its statistics policy ids. Each test builds its own PluginHarness, so each
 * starts a fresh Felix framework.
 */
package fenrenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;

import java.util.ArrayList;
import java.util.List;

import ni.nmlib.Nm30Commands;

import org.junit.jupiter.api.Test;

class ActivatorTest {

    @Test
    void registersPluginMgmtAndUnregistersItOnStop() throws Exception {
        PluginHarness harness = new PluginHarness();
        assertNotNull(harness.plugin);
        // Stopping by hand must withdraw the service and clear the static timer of the policy
        // handler class. The activator is then started again so that close(), which calls stop
        // once more, finds it running.
        harness.activator.stop(harness.context);
        assertNull(harness.context.getServiceReference(PluginMgmt.class));
        assertNull(LenovoTMMSetNodePowerControlPolicyHandler.timer);
        harness.activator.start(harness.context);
        harness.close();
    }

    @Test
    void declaresItsPropertiesAndCapabilities() throws Exception {
        try (PluginHarness harness = new PluginHarness()) {
            List<String> names = new ArrayList<>();
            String options = "";
            for (PropertyEx property : harness.plugin.getPluginProperties()) {
                names.add(property.getName());
                for (Option option : property.getOptions()) {
                    // BMC_ADDRESS adds all of its options (its mandatory and unique flags), while
                    // the other properties add only DEFAULT options. The expected string therefore
                    // fixes every default value in property order.
                    if (property.getName().equals("BMC_ADDRESS") || option.getType() == OptionType.DEFAULT) {
                        options += property.getName() + ":" + option.getType() + "=" + option.getValue() + " ";
                    }
                }
            }
            assertEquals(List.of("BMC_ADDRESS", "BMC_PORT", "BMC_USER", "BMC_PASSWORD", "BMC_KEY", "NM20_NODE_MODEL",
                    "BMC_MAC_ADDRESS", "PLATFORM_ID", "DEVICE_TYPE", "DEVICE_MODEL", "REQUESTED_TIMEOUT",
                    "IPMI_CIPHER_SUITE", "ASSET_TAG", "USER_DEFINED_TAG", "TMM_LICENSE", "MAX_POWER_DRAW", "BMC_GUID",
                    "FIRMWARE_VERSION", "MGMT_CONSOLE_URL", "MGMT_PROCESSOR_TYPE", "INBAND_ADDRESS", "INBAND_USERNAME",
                    "INBAND_PASSWORD", "INBAND_SSH_PORT", "INBAND_OS_TYPE", "HARD_CAPPING", "EFFICIENT_LOWER_LIMIT"),
                    names);
            assertEquals("BMC_ADDRESS:MANDATORY=True BMC_ADDRESS:UNIQUE=True BMC_PORT:DEFAULT=623 "
                    + "DEVICE_TYPE:DEFAULT=Server DEVICE_MODEL:DEFAULT=Lenovo Node Manager REQUESTED_TIMEOUT:DEFAULT=3 "
                    + "IPMI_CIPHER_SUITE:DEFAULT=AUTO HARD_CAPPING:DEFAULT=False ", options);

            NodeCapabilities caps = harness.plugin.getPluginCapabilities();
            List<NodeCapabilityType> missing = new ArrayList<>();
            // Collects the unsupported types in enum declaration order, so the expected list must
            // keep that order.
            for (NodeCapabilityType type : NodeCapabilityType.values()) {
                if (!caps.isCapabilitySupported(type)) {
                    missing.add(type);
                }
            }
            assertEquals(List.of(NodeCapabilityType.CORE_CONFIGURATION, NodeCapabilityType.MONITORING_SENSOR,
                    NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR, NodeCapabilityType.FAN_SPEED_MONITORING,
                    NodeCapabilityType.MONITORING_HEALTH_CAPABILITY), missing);
        }
    }

    @Test
    void createsNodesWithTheStatisticsPolicyIdsAndShift() throws Exception {
        try (PluginHarness harness = new PluginHarness()) {
            // A null property set gives no node rather than an exception.
            assertNull(harness.plugin.getNodeMgmtInstance(null));
            PluginLenovoTMMImpl node = harness.node("127.0.1.1");
            Nm30Commands commands = (Nm30Commands) node.nmCommands;
            // The cast expects Nm30Commands with a policy id shift of 4; domain 0 is expected to
            // get statistics policy id 0x13 and domain 4 id 0x14.
            assertEquals(4, commands.policyIdShift);
            assertEquals(0x13, commands.getPowerStatisticsPolicyId((byte) 0));
            assertEquals(0x14, commands.getPowerStatisticsPolicyId((byte) 4));
            assertEquals("127.0.1.1", node.bmcIp);
        }
    }
}
