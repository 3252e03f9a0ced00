// Replaces DCM's helper that merges IPMI health data with other monitoring sources.
package ni.util;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes the IPMI health map, then asks each source for its health data in turn, and answers the merged map once.
 */
public class SeqMergeHealthDataHandler implements NodeCommEventHandler {

    private final NodeCommEventHandler next;
    private final NodeMonitoring[] sources;
    private final Map<Object, Object> merged = new LinkedHashMap<>();
    private int index = -1;

    public SeqMergeHealthDataHandler(NodeCommEventHandler next, NodeMonitoring[] sources) {
        this.next = next;
        this.sources = sources;
    }

    @Override
    public synchronized int handleEvent(Object result, Throwable e) {
        if (e != null && index < 0) {
            return next.handleEvent(null, e);
        }
        if (e != null) {
            PluginLogger.warn("Health data source failed: " + e);
        } else {
            merged.putAll((Map<?, ?>) result);
        }
        while (++index < sources.length) {
            try {
                sources[index].getHealthData(this);
                return 0;
            } catch (PluginIllegalArgumentException ex) {
                PluginLogger.warn("Health data source failed: " + ex);
            }
        }
        return next.handleEvent(merged, null);
    }
}
