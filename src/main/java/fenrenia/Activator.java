/*
 * Bundle activator that, on start, loads the node-manager configuration, registers a
 * plugin-management service and creates the static timer shared with the
 * set-node-power-control-policy handler, and on stop cancels that timer and withdraws the
 * registration. The nested management class supplies a fixed property schema and a fixed
 * capability set to the host. It also builds one node object per set of node properties, adjusting
 * the policy ids of that node's command object before returning it. The node-manager configuration
 * read in start must be loaded before node objects are built, because their policy id shift is
 * taken from it.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ConcurrentMap;

import ni.ipmilib.BasePlugin;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15Config;

import nm20plugin.Nm20Config;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Lenovo Grantley plugin loading entry point
 */
public class Activator implements BundleActivator {

	/**
	 * Handle returned when the management service is registered; stop needs it to unregister the
	 * service.
	 */
	private ServiceRegistration fenreNiaReg;

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {

		PluginLogger.info("Lenovo Grantley plug-in launched...");

		// Read before the service is registered, so Nm20Config.policyIdShift is already loaded
		// when the host asks for node objects.
		Nm20Config.readConfig("fenrenia");
		// @formatter:off
		
		// Register plugin management
		fenreNiaReg = context.registerService(PluginMgmt.class.getName(),
				new FenreNiaMgmt(), null);

		//initialize plugin config
		Nm15Config.readConfig();

		// The timer is static and shared by every node object. It is created only when no earlier
		// start left one, so repeated starts reuse a single timer.
		if(LenovoTMMSetNodePowerControlPolicyHandler.timer == null){
			LenovoTMMSetNodePowerControlPolicyHandler.timer = new Timer();
		}
		// @formatter:on

	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		
		// ...Just before unregistering properties
		if (LenovoTMMSetNodePowerControlPolicyHandler.timer != null) {
			// Timer.cancel discards all scheduled tasks, and a cancelled Timer cannot schedule
			// again. The field is therefore cleared, so the next start builds a fresh timer. This
			// is done before the service is unregistered, so pending policy tasks stop first.
			LenovoTMMSetNodePowerControlPolicyHandler.timer.cancel();
			LenovoTMMSetNodePowerControlPolicyHandler.timer = null;
		}

		// Unregister the Grantley plug-in
		fenreNiaReg.unregister();
		
		PluginLogger.info("Lenovo Grantley plug-in stopped...");
	}

	/**
	 * Implementation of plugin management service.
	 */
	private static class FenreNiaMgmt implements PluginMgmt {

		/**
		 * Property schema reported for each managed node. Each entry pairs a property name with
		 * options such as mandatory, unique, default value, hidden, internal, access mode, or a
		 * pipe-separated selection list. For example, the BMC port defaults to 623, the standard
		 * IPMI port, and the cipher suite is picked from AUTO or 0 to 3, with AUTO as the default.
		 */
		private static PropertyEx[] fenreNiaProperties = {
				/*
				 * Mandatory Entity Properties
				 */
				new PropertyEx(EntityProperty.BMC_ADDRESS.toString(),
						new Option[] {
								new Option(OptionType.MANDATORY, "True"),
								new Option(OptionType.UNIQUE, "True") }),
				new PropertyEx(EntityProperty.BMC_PORT.toString(),
						new Option[] { new Option(OptionType.DEFAULT, "623") }),

				new PropertyEx(EntityProperty.BMC_USER.toString(),
						new Option[] {}),
				new PropertyEx(
						EntityProperty.BMC_PASSWORD.toString(),
						new Option[] {
								new Option(OptionType.HIDDEN, "True"),
								new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
				new PropertyEx(
						EntityProperty.BMC_KEY.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"WRITE_ONLY") }),

				new PropertyEx("NM20_NODE_MODEL", new Option[] {
						new Option(OptionType.SELECTION, "NCL"),
						new Option(OptionType.INTERNAL, "True") }),

				/*
				 * Optional Entity Properties
				 */
				new PropertyEx(EntityProperty.BMC_MAC_ADDRESS.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),

				new PropertyEx(
						EntityProperty.PLATFORM_ID.toString(),
						new Option[] {
								new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"),
								new Option(OptionType.UNIQUE, "True") }),
				new PropertyEx(EntityProperty.DEVICE_TYPE.toString(),
						new Option[] {
								new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
								new Option(OptionType.DEFAULT, "Server") }),
				new PropertyEx(EntityProperty.DEVICE_MODEL.toString(),
						new Option[] {
								new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
								new Option(OptionType.DEFAULT,
										"Lenovo Node Manager") }),
				new PropertyEx(EntityProperty.REQUESTED_TIMEOUT.toString(),
						new Option[] { new Option(OptionType.DEFAULT, "3") }),
				new PropertyEx(EntityProperty.IPMI_CIPHER_SUITE.toString(),
						new Option[] { new Option(OptionType.DEFAULT, "AUTO"),
								new Option(OptionType.SELECTION,
										"AUTO|0|1|2|3") }),

				/*
				 * inventory
				 */
				new PropertyEx(EntityProperty.ASSET_TAG.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.USER_DEFINED_TAG.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.TMM_LICENSE.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.MAX_POWER_DRAW.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.BMC_GUID.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),
				new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),

				new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(),
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_ONLY") }),

				/*
				 * in-band properties:
				 */
				new PropertyEx("INBAND_ADDRESS",
						new Option[] { new Option(OptionType.UNIQUE, "True") }),
				new PropertyEx("INBAND_USERNAME",
						new Option[] {}),
				new PropertyEx(
						"INBAND_PASSWORD",
						new Option[] {
								new Option(OptionType.HIDDEN, "True"),
								new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
				new PropertyEx("INBAND_SSH_PORT",
						new Option[] { new Option(OptionType.ACCESS_MODE,
								"READ_WRITE") }),
				new PropertyEx("INBAND_OS_TYPE",
						new Option[] {}),
				
				new PropertyEx(EntityProperty.HARD_CAPPING.toString(),
                        new Option[] { new Option(OptionType.SELECTION, "True|False"),
                                new Option(OptionType.DEFAULT, "False") }),
                new PropertyEx(EntityProperty.EFFICIENT_LOWER_LIMIT.toString(),
                        new Option[] { new Option(OptionType.ACCESS_MODE,
                                "READ_ONLY") })
		};

		/**
		 * A single capability set shared by all callers, filled once by the static block below
		 * when the class is initialized.
		 */
		private static NodeCapabilities nodeCaps = new NodeCapabilities();

		static {
			//Common capabilities
			nodeCaps.addCapability(NodeCapabilityType.POWER);
			nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
			nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
			nodeCaps.addCapability(NodeCapabilityType.MIC_POWER);
			nodeCaps.addCapability(NodeCapabilityType.THERMAL);
			nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
			nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
			
			nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
			nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT);
			nodeCaps.addCapability(NodeCapabilityType.MEM_PWR_LIMIT);
			nodeCaps.addCapability(NodeCapabilityType.MIC_PWR_LIMIT);
			
			nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
			nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
			nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
			nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
			nodeCaps.addCapability(NodeCapabilityType.POWER_POLICY_LIMITS_EVENT);
			
			nodeCaps.addCapability(NodeCapabilityType.POWER_ON); 
			nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF); 
			nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
			
			nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
			nodeCaps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
			
			//Dynamic CUPS data
			nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);
			
			//Inventory
			nodeCaps.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);

			//SEL Capability
			nodeCaps.addCapability(NodeCapabilityType.SEL_LOG_CAPABILITY);
			
		}

		@Override
		public PropertyEx[] getPluginProperties() {
			// Returns the static array itself rather than a copy, so any change a caller makes is
			// seen by every later caller. The same holds for the capability set below.
			return fenreNiaProperties;
		}

		@Override
		public NodeCapabilities getPluginCapabilities() {
			return nodeCaps;
		}

		@Override
		public NodeMgmt getNodeMgmtInstance(Properties nodeProperties)
				throws PluginIllegalArgumentException,
				PluginInitializationException {
			// Null properties yield no node object rather than an exception.
			if(nodeProperties == null){
				return null;
			}
			
			PluginLenovoTMMImpl plugin = new PluginLenovoTMMImpl();
			
			// The command object is cast to Nm30Commands, so a node whose command set is of
			// another type fails here with a ClassCastException.
			Nm30Commands nmCmds = (Nm30Commands)plugin.nmCommands;
			// The two power statistics policy ids are set to 0x10 and 0x0f. Then shiftPolicyId is
			// called twice: first with 4, then with the configured Nm20Config.policyIdShift.
			nmCmds.hpioPowerStatisticsPolicyId=0x10;           //For setting power statistics policies
			nmCmds.nm30_powerStatisticsPolicyId=0x0f;      //For setting power statistics policies
			nmCmds.shiftPolicyId((byte)0x04);
			nmCmds.shiftPolicyId((byte)Nm20Config.policyIdShift);
			
			// Node properties are applied only after the command object has been adjusted.
			plugin.setNodeProperties(nodeProperties);
			return plugin;
		}

		@Override
		public NodeMgmt getNodeMgmtInstance(Properties nodeProperties,
				ConcurrentMap<PluginContextKey, Object> context)
				throws PluginIllegalArgumentException,
				PluginInitializationException {
			// Builds the node through the one-argument overload, then casts it to BasePlugin to
			// attach the context map. The returned node must therefore extend BasePlugin.
			NodeMgmt node =  getNodeMgmtInstance(nodeProperties);
			((BasePlugin)node).setContext(context);
			return node;
		}

		@Override
		public ServerMgmt getServerMgmtInstance(Properties serverProperties)
				throws PluginIllegalArgumentException,
				PluginInitializationException {
			// No server-level management is offered, so callers always get null here.
			return null;
		}

	}
}
