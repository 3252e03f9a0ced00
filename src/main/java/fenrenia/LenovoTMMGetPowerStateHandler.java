/*
 * Reports the node's system on status, with isLicensed set from a TMM key check. start asks the
 * IPMI instance for the key status. Phase 0 records TMMKeyPresent on the plugin and requests the
 * system on status measurement, and phase 1 copies the flag into that result before passing it on.
 * An error at either phase stops the chain and is forwarded.
 */
package fenrenia;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import nm15plugin.Nm15HandlerBase;

public class LenovoTMMGetPowerStateHandler extends  Nm15HandlerBase
{
    PluginLenovoTMMImpl node;

    public LenovoTMMGetPowerStateHandler(NodeCommEventHandler eventHandler,	PluginLenovoTMMImpl pluginInstance)
    {
        super(eventHandler, pluginInstance.nmCommands);
        node = pluginInstance;
    }

    public int start()
    {
        phaseIndex = 0;
        nm15Commands.getIpmiInstance().getTMMKeyStatus(this);
        return 0;
    }

    @Override
    public int handleEvent(Object obj, Throwable e)
    {
        if (null != e)
        {
            PluginLogger.error("Fail to get sysinfo at phase " + phaseIndex + " with exception: " + e.getMessage());
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        switch (phaseIndex)
        {
            case 0:
                byte[] ret = (byte[])obj;
                // A reply of one byte or fewer leaves TMMKeyPresent as it was; otherwise the key
                // counts as present only when the first two bytes are both zero.
                if (ret.length > 1)
                {
                    if(ret[0] == 0 && ret[1] == 0)
                        node.TMMKeyPresent = true;
                    else
                    {
                        node.TMMKeyPresent = false;
                        PluginLogger.warn("Get TMM Key retuned status:" + ret[1]);
                    }
                }
                // The measurement is requested whatever the key status was.
                phaseIndex++;
                nm15Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, this);
                break;
            case 1:
                SystemOnStatusData data = (SystemOnStatusData)obj;
                data.isLicensed = node.TMMKeyPresent;

                externalEventHandler.handleEvent(data, null);
                break;

            // Reached only if phaseIndex is outside 0 and 1.
            default:
                externalEventHandler.handleEvent(null, new PluginOperationFailedException("invalid get power state phase"));
                break;
        }
        return 0;
    }

}
