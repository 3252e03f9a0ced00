// Replaces DCM's node monitoring interface (health, inventory, SEL, time stamp).
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.time.ZonedDateTime;

/**
 * Monitoring jobs of a node; each answers its handler once.
 */
public interface NodeMonitoring {

    void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getInventoryInformationMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getSelLogEntryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getTimeLimitedSelLogEntryList(NodeCommEventHandler nceh, ZonedDateTime dcmEndTimeStamp, Long timeRangeSec)
            throws PluginIllegalArgumentException;

    void getEntityTimeStamp(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
