// Replaces DCM's node management interface: the jobs DCM calls on a managed node.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.List;
import java.util.Properties;

/**
 * Jobs of a managed node; each job with a handler answers it once.
 */
public interface NodeMgmt extends NodeMonitoring {

    void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;

    void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException;

    void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void launchPTU(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodePowerOnOffState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getAllSensorData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void setSensorsThreshold(List<UnhealthySensorThresholdData> sensorThresholds);
}
