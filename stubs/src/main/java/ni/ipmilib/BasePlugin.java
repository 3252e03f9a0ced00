// Replaces DCM's base class of a node plug-in: the context DCM hands to a node.
package ni.ipmilib;

import com.intel.dcm.intf.plugin.PluginContextKey;

import java.util.concurrent.ConcurrentMap;

/**
 * Base of a node: keeps the context DCM gives it (pre-configured model and connector).
 */
public abstract class BasePlugin {

    private ConcurrentMap<PluginContextKey, Object> context;

    public void setContext(ConcurrentMap<PluginContextKey, Object> context) {
        this.context = context;
    }

    /** The model named in the context, or "". */
    public String getModelfromContext() {
        Object model = context == null ? null : context.get(PluginContextKey.MODEL);
        return model == null ? "" : model.toString();
    }

    /** True when the context names a connector other than this plug-in, the node class's package. */
    public boolean ignoreConnector() {
        Object connector = context == null ? null : context.get(PluginContextKey.CONNECTOR);
        return connector != null && !connector.toString().equals(getClass().getPackageName());
    }
}
