/*
 * Adapts the inherited node-manager plugin to this platform, where most operations return
 * immediately and deliver their result later through the caller's NodeCommEventHandler. A public
 * operation first rejects a null handler. It then does one of three things: answers at once
 * through the handler, delegates to the parent implementation, or builds a handler object and
 * calls start() on it. Power operations scoped to a domain turn StatisticsDomainId into a byte
 * domain number and send any other domain to the parent. connect must run first, because it sets
 * up the IPMI session and authentication that later calls use through nmCommands.
 * getNodeCapabilities sets redfishInstance to null when inventory Redfish monitoring is off, and
 * every Redfish-backed query reports unsupported while it is null.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.inband.InbandCommandInstance;
import ni.nmlib.Nm30Commands;
import ni.redfishlib.GetNodeSysInfoListenersCallbackHandler;
import ni.util.MergeCapabilityEventHandler;
import ni.util.SeqMergeHealthDataHandler;

import nm30plugin.Nm30GetAirflowMeasurementHandler;
import nm30plugin.Nm30RemoveNodePowerControlPolicyHandler;
import nm30plugin.PluginNm30Impl;

public class PluginLenovoTMMImpl extends PluginNm30Impl {

	/**
	 * Byte domain number used for the HPIO domain; the other domains use the inherited domainId_0,
	 * domainId_1 and domainId_2.
	 */
	public static  byte domainId_4 = 0x4;
	/**
	 * Shared range that the static block below fills in as 0 to 3600.
	 */
	public static SamplingPeriod default_samPeriod = new SamplingPeriod();
	public boolean IMM3Support = false;
	/**
	 * Updated only by setNodeProperties from the HARD_CAPPING property, and read by other classes
	 * through this public field.
	 */
	public boolean hard_capping = false;
	
	//Saves current for later echoing upward.  Other interested code can call them later
	public ThermalMeasurementData inletTemperature;
	public ThermalMeasurementData outletTemperature;
	public AirflowMeasurementData outletAirflow;
	public Exception inletTemperatureExcp;
	public Exception outletTemperatureExcp;
	public Exception outletAirflowExcp;
	public String model;
	public boolean TMMKeyPresent;

	static
	{
		default_samPeriod.minVal = 0;
		default_samPeriod.maxVal = 3600;
	}
	
	AtomicBoolean NMInitFinished = new AtomicBoolean(true);
	AtomicBoolean NMisResuming = new AtomicBoolean(false);
	
	/**
	 * Default constructor for plugin instance
	 */
	public PluginLenovoTMMImpl() {}
	
	/**
	 * Returns before the connection is complete; the outcome reaches nceh from the connect handler
	 * started at the end.
	 */
	public void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException {	
		if(nceh == null)
		{
			// A null handler is thrown as an exception rather than reported, because there is no
			// handler to report to.
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}		
		
		// When this connector is not meant for the device, the failure goes to the handler with
		// WRONG_PRECONFIG_CONNECTOR, and no IPMI, inband or connect-handler work starts.
		if(this.ignoreConnector())
		{
			nceh.handleEvent(false, new PluginOperationFailedException("The device [" 
		      + this.getModelfromContext() + "] can't be managed with this connector!", 
		      PluginOperationFailureReason.WRONG_PRECONFIG_CONNECTOR));
			return;
		}		
		
		// The IPMI instance is initialised only when nmCommands reports no connection, so a
		// repeated connect keeps the existing session and its timeout.
		if (!this.nmCommands.getConnectionState()) {	
			try {
				this.nmCommands.getIpmiInstance().init(super.bmcIp, RMCP_PORT);
				this.nmCommands.getIpmiInstance().setTimeout(timeout);
			} catch (PluginInitializationException e) {	
				throw e;
			}
		}
	
		try {
			// "AUTO" passes no cipher suite and lets the IPMI layer choose one. The exact strings
			// 0, 1, 2, 3 and 17 are parsed and passed on, so "17" becomes suite 17. Any other
			// value, such as "5" or an empty string, throws before the inband or connect steps
			// run.
			if (ipmiCipherSuite.equalsIgnoreCase("AUTO")) {
				this.nmCommands.getIpmiInstance().setAuthenticationParams(bmcIp, userName, password, bmcKey);
			} else if (ipmiCipherSuite.equalsIgnoreCase("0")|| ipmiCipherSuite.equalsIgnoreCase("1")|| ipmiCipherSuite.equalsIgnoreCase("2")|| ipmiCipherSuite.equalsIgnoreCase("3")|| ipmiCipherSuite.equalsIgnoreCase("17")) {
				this.nmCommands.getIpmiInstance().setAuthenticationParams(bmcIp, userName, password, bmcKey, Integer.parseInt(ipmiCipherSuite));
			} else {
				throw new PluginIllegalArgumentException("Invalid ipmi sipher suite :"+ipmiCipherSuite);

			}
		} catch (PluginIllegalArgumentException e) {				
			throw e;
		}
		
		//Start Inband connect
		if((inbandAddress.length()>0) && (inbandUser.length()>0) && (inbandPassword.length()>0) && (inbandOsType.length()>0)) {
			InbandOSType osType = InbandOSType.UNKNOW;
			if(inbandOsType.equalsIgnoreCase(InbandOSType.WINDOWS.value())) osType = InbandOSType.WINDOWS;
			else if(inbandOsType.equalsIgnoreCase(InbandOSType.LINUX.value())) osType = InbandOSType.LINUX;
			else if(inbandOsType.equalsIgnoreCase(InbandOSType.XEN.value())) osType = InbandOSType.XEN;
			else if(inbandOsType.equalsIgnoreCase(InbandOSType.ESX.value())) osType = InbandOSType.ESX;		

			inbandCommand = InbandCommandInstance.createInstance(osType, inbandAddress, inbandUser, inbandPassword); 
			inbandCommand.connect(nceh, false);	
		}
		
		// Started after authentication is configured, so the connect handler works with the
		// session parameters set above.
		LenovoTMMConnectHandler handler = new LenovoTMMConnectHandler(nceh,this); 

		handler.start();		
	}

	@Override
	public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		// The parent's timer task is closed before the parent disconnect runs.
		super.closeTimerTask();
		super.disconnect(nceh);
	}
	
	public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if(nceh == null) {			
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		LenovoTMMGetNodeOutletThermalMeasurementHandler handler = new LenovoTMMGetNodeOutletThermalMeasurementHandler(nceh, this);
		handler.start();
	}
	
	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {		
		if(nceh == null) {			
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}

		// The cast requires nmCommands to be an Nm30Commands instance at runtime; any other type
		// throws ClassCastException.
		Nm30GetAirflowMeasurementHandler handler = new Nm30GetAirflowMeasurementHandler(nceh, (Nm30Commands) this.nmCommands);
		handler.start();
	}

	public void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if(nceh == null) {			
			throw new PluginIllegalArgumentException("event handler is null");
		}

		// The count of 2 matches the two sources fed into the merge handler: the Redfish branch
		// below and the capabilities handler started at the end.
		MergeCapabilityEventHandler mergeCapabilityHandler =new MergeCapabilityEventHandler(nceh, 2);
		
		if(this.enableInventoryRedfishMonitoring)
		{	
			connectRedfish(mergeCapabilityHandler);		  
		}
		else
		{
			// With Redfish inventory off, redfishInstance is set to null, so later Redfish-backed
			// queries report unsupported. An empty NodeCapabilities is fed in so the merge still
			// receives its Redfish result.
			redfishInstance = null;
			mergeCapabilityHandler.handleEvent(new NodeCapabilities(), null);
		}

		LenovoTMMGetNodeCapabilitiesHandler handler = new LenovoTMMGetNodeCapabilitiesHandler(mergeCapabilityHandler, this);
		
		handler.start();
	}
	
	public void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException
	{
		if(nceh == null) {			
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
	    }
		
		// Takes redfishInstance as it stands now, which may be null if Redfish monitoring is
		// disabled or has not been connected.
		GetNodeSysInfoListenersCallbackHandler sysInfoCallbackHandler = new GetNodeSysInfoListenersCallbackHandler(this.redfishInstance, nceh);
		
		LenovoTMMGetSysInfoHandler handler = new LenovoTMMGetSysInfoHandler(sysInfoCallbackHandler,this);
		handler.start();
	   
	}	

	 @Override
	  public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
	      throws PluginIllegalArgumentException
	  {
	    if (nceh == null) {
	      throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
	    }
	    
	    byte val;
	    // Example: HPIO maps to domainId_4 (0x4) and goes to the platform handler. A domain with
	    // no case here goes to the parent implementation.
	    switch(domainId){
		    // Answered at once with one fixed period of 0 to 3600, without querying the device.
		    case DYNAMIC_CUPS_DATA:
		    	SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
		    	samplingPeriods[0] = new SamplingPeriod();
		    	samplingPeriods[0].minVal=0;
		    	samplingPeriods[0].maxVal=3600;
		    	nceh.handleEvent(samplingPeriods, null);
		    	return;
		    case ENTIRE_PLATFORM:
		    	val = domainId_0;
		    	break;
		    case CPU:
		    	val = domainId_1;
		    	break;
		    case MEMORY:
		    	val = domainId_2;
		    	break;
		    case HPIO:    	
		    	val = domainId_4;
		    	break;
	    	default:
	    		super.getAvailablePowerSamplingPeriodsEx(nceh, domainId);
	    		return;
	    }
	    
	    
	    LenovoTMMGetPowerSamplingPeriodHandler handler = new LenovoTMMGetPowerSamplingPeriodHandler(val,nceh, this);
	    
	    handler.start();
	    
	    
	  
	  }
	 
	  @Override
	  public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId)
	      throws PluginIllegalArgumentException
	  {
	    if (nceh == null) {
	      throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
	    }
	   
	    byte val;
	    // DYNAMIC_CUPS_DATA and unlisted domains both go to the parent. The four listed domains go
	    // to the platform handler with samplingPeriod passed on unchanged.
	    switch(domainId){
		    case DYNAMIC_CUPS_DATA:
		    	super.setPowerSamplingPeriodEx(nceh, samplingPeriod, domainId);
		    	return;
		    case ENTIRE_PLATFORM:
		    	val = domainId_0;
		    	break;
		    case CPU:
		    	val = domainId_1;
		    	break;
		    case MEMORY:
		    	val = domainId_2;
		    	break;
		    case HPIO:    	
		    	val = domainId_4;
		    	break;
	    	default:
	    		super.setPowerSamplingPeriodEx(nceh, samplingPeriod, domainId);
	    		return;
	    }
	    
	    LenovoTMMSetPowerSamplingPeriodHandler handler = new LenovoTMMSetPowerSamplingPeriodHandler(samplingPeriod, val, nceh, this);
	    
	    handler.start();
	   
	    
	  }

	  @Override
	  public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp,
	      StatisticsDomainId domainId) throws PluginIllegalArgumentException { 
	    if (nceh == null) {
	      throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
	    }

	   
	    byte val;
	    // Has no DYNAMIC_CUPS_DATA case, so that domain reaches the parent through the default
	    // branch.
	    switch(domainId){
	      case ENTIRE_PLATFORM:
	    	val = domainId_0;
	    	break;
	      case CPU:
	    	val = domainId_1;
	    	break;
	      case MEMORY:
	    	val = domainId_2;
	    	break;
	      case HPIO:    	
	    	val = domainId_4;
	    	break;
	      default:
	    	super.setNodePowerControlPolicyEx(nceh,cp, domainId);
			return;
	    }
	    
	    LenovoTMMSetNodePowerControlPolicyHandler handler = new LenovoTMMSetNodePowerControlPolicyHandler(cp, val, nceh, this);
	    
	    handler.start();
	    
	  }
	  
	  @Override
	  public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException
	  {
	    if (nceh == null) {
	      throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
	    }
	    
	    byte val;
	    switch(domainId){
	      case ENTIRE_PLATFORM:
	    	val = domainId_0;
	    	break;
	      case CPU:
	    	val = domainId_1;
	    	break;
	      case MEMORY:
	    	val = domainId_2;
	    	break;
	      case HPIO:    	
	    	val = domainId_4;
	    	break;
	      default:
	    	super.removeNodePowerControlPolicyEx(nceh, domainId);
			return;
	    }

		// Uses the generic NM 3.0 removal handler with the mapped byte domain, so it needs the
		// same Nm30Commands runtime type as the airflow query.
		Nm30RemoveNodePowerControlPolicyHandler handler =  new Nm30RemoveNodePowerControlPolicyHandler(nceh, (Nm30Commands)nmCommands, val);
		handler.start();
		
	  }

	public void getNodePowerMeasurementInCorrectionTime(
			NodeCommEventHandler nceh) throws PluginIllegalArgumentException {

		if (nceh == null) 
			throw new PluginIllegalArgumentException("event handler is null");
		// Always reports unsupported through the handler and never contacts the node.
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Lenovo Platform does not support Power in correction time"));
		
	}

	public void clearAllNodePowerControlPolicies(
			NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
			
		if(nceh == null) {			
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
	    LenovoTMMClearAllNodeManagerPoliciesHandler handler =new LenovoTMMClearAllNodeManagerPoliciesHandler(nceh, this);
	    handler.start();	

	}
	
	@Override
	public boolean setNodeProperties(java.util.Properties nodeProperties) throws PluginIllegalArgumentException{
		if(nodeProperties.containsKey(EntityProperty.HARD_CAPPING.toString()))
		{
			// Boolean.parseBoolean returns true only for "true", ignoring case, so a value such as
			// "yes" or "1" turns hard capping off. The full Properties, including HARD_CAPPING,
			// still goes to the parent afterwards. A null Properties throws on containsKey before
			// the parent is reached.
			boolean toHARDCAPPING = Boolean.parseBoolean(
					nodeProperties.getProperty(EntityProperty.HARD_CAPPING.toString()));
			if(hard_capping != toHARDCAPPING)
			{
				hard_capping = toHARDCAPPING;
			}
		}
		return super.setNodeProperties(nodeProperties);
	}

	@Override
	public void getNodePowerDrawRange(NodeCommEventHandler nceh,
			StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		// Only the whole-platform draw range uses the platform handler; every other domain uses
		// the parent behaviour.
		if(domainId == StatisticsDomainId.ENTIRE_PLATFORM)
		{		   
			LenovoTMMGetNodePowerDrawRangeHandler handler = new LenovoTMMGetNodePowerDrawRangeHandler(nceh, this);
		   	handler.start();
		}
		else
		{
			super.getNodePowerDrawRange(nceh, domainId);
		}
		
	}
	
	public void launchPTU(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
		  throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		// Always reports unsupported through the handler.
		nceh.handleEvent(null, new PluginUnsupportedOperationException("Lenovo Grantley does not support PTU feature."));			
	}
	
	public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {		
		if(nceh == null) {			
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}

		// Receives only nmCommands, not this plugin instance, unlike most of the platform handlers
		// here.
		LenovoTMMGetAvailableThermalSamplingPeriod handler = new LenovoTMMGetAvailableThermalSamplingPeriod(nceh, this.nmCommands);
		handler.start();
	}
	
	/**
	 * Get the node power state on/off 
	 */
	public void getNodePowerOnOffState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}

		// Depends on the IPMI node capabilities already held by nmCommands. When on-status
		// monitoring is not listed, a failure goes to the handler and no query is sent.
		if (nmCommands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS)) {
			PluginLogger.trace(nmCommands.getBmcIp() + "start get system state");
            LenovoTMMGetPowerStateHandler handler = new LenovoTMMGetPowerStateHandler(nceh, this);
            handler.start();
		}
		else
		{
			PluginOperationFailedException ex = new PluginOperationFailedException("Getting Node Power state is not supported on this node!");
			nceh.handleEvent(null, ex);
		}
	}	
	
	public void getAllSensorData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
	    if (nceh == null) {
	        throw new PluginIllegalArgumentException("event handler is null");
	    }
		// The SDR read runs in the IPMI layer, which reports to nceh directly.
		nmCommands.getIpmiInstance().getSDRData(nceh);
	}
	
	public void setSensorsThreshold(List<UnhealthySensorThresholdData> sensorThresholds) {
		// The list is passed straight to the IPMI instance with no null check here, so a null list
		// is handled, or not, by that layer.
		nmCommands.getIpmiInstance().setSensorsThreshold(sensorThresholds);	
		
	}
	
	public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
		if (nceh == null) {
	        throw new PluginIllegalArgumentException("event handler is null");
	    }		
		
		// With Redfish available, IPMI health data passes through a sequential merge handler that
		// also holds the Redfish instance before it reaches nceh. Without Redfish, IPMI results go
		// to nceh alone.
		if(redfishInstance != null) {
			SeqMergeHealthDataHandler seqMergeHealthDataHandler = new SeqMergeHealthDataHandler(nceh, new NodeMonitoring[]{redfishInstance});
			nmCommands.getIpmiInstance().getGenericHealthData(seqMergeHealthDataHandler);		
		} else {
			nmCommands.getIpmiInstance().getGenericHealthData(nceh);
		}
	}
	
	public void getInventoryInformationMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
		
		// This method and the three Redfish-backed queries below it delegate only when
		// redfishInstance is non-null; otherwise each reports PluginUnsupportedOperationException
		// through nceh.
		if(redfishInstance != null)	
			redfishInstance.getInventoryInformationMeasurement(nceh);
		else
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
	}
	
	public void getSelLogEntryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
		
		if(redfishInstance != null)
			redfishInstance.getSelLogEntryList(nceh);
		else
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
	}
	
	public void getEntityTimeStamp (NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
		
		if(redfishInstance != null)
			redfishInstance.getEntityTimeStamp(nceh);
		else
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
	}	
	
	/**
	 * The end timestamp and the range in seconds pass to the Redfish instance unchanged; this
	 * method does no range checking.
	 */
	public void getTimeLimitedSelLogEntryList (NodeCommEventHandler nceh, ZonedDateTime dcmEndTimeStamp, Long timeRangeSec) throws PluginIllegalArgumentException{
		if(redfishInstance != null)
			redfishInstance.getTimeLimitedSelLogEntryList(nceh, dcmEndTimeStamp, timeRangeSec);
		else
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
	}
}
