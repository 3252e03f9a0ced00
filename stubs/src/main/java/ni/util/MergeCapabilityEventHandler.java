// Replaces DCM's helper that merges several capability answers into one.
package ni.util;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

/**
 * Merges a fixed number of NodeCapabilities answers, then answers the next handler once.
 */
public class MergeCapabilityEventHandler implements NodeCommEventHandler {

    private final NodeCommEventHandler next;
    private final NodeCapabilities merged = new NodeCapabilities();
    private int remaining;

    public MergeCapabilityEventHandler(NodeCommEventHandler next, int count) {
        this.next = next;
        this.remaining = count;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        synchronized (this) {
            if (e != null) {
                PluginLogger.warn("A capability source failed: " + e);
            } else {
                merged.addCapabilities((NodeCapabilities) result);
            }
            if (--remaining > 0) {
                return 0;
            }
        }
        return next.handleEvent(merged, null);
    }
}
