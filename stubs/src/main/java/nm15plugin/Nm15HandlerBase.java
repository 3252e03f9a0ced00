// Replaces DCM's base of the Node Manager answer handlers.
package nm15plugin;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.nmlib.Nm15Commands;

/**
 * A job run as a chain of NM requests: each answer comes back to handleEvent, the result goes to the external handler.
 */
public abstract class Nm15HandlerBase implements NodeCommEventHandler {

    protected NodeCommEventHandler externalEventHandler;
    protected Nm15Commands nm15Commands;
    protected int phaseIndex;
    /** Length of the IANA number that starts every NM answer. */
    protected int ianaIdBytesLen = 3;

    public Nm15HandlerBase(NodeCommEventHandler externalEventHandler, Nm15Commands nm15Commands) {
        this.externalEventHandler = externalEventHandler;
        this.nm15Commands = nm15Commands;
    }

    protected void debugPrint(String message) {
        PluginLogger.trace(message);
    }

    /** Sends the first request. */
    public abstract int start();
}
