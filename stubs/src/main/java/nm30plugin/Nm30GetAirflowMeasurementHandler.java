// Replaces DCM's NM 3.0 airflow measurement handler.
package nm30plugin;

import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * Reads the airflow statistics (NM statistics mode 4) of the platform.
 */
public class Nm30GetAirflowMeasurementHandler extends Nm15HandlerBase {

    private final Nm30Commands nm30Commands;

    public Nm30GetAirflowMeasurementHandler(NodeCommEventHandler eventHandler, Nm30Commands nm30Commands) {
        super(eventHandler, nm30Commands);
        this.nm30Commands = nm30Commands;
    }

    @Override
    public int start() {
        nm30Commands.getNodeManagerStatistics(true, (byte) 0, (byte) 4, false, (byte) 0, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            return externalEventHandler.handleEvent(null, e);
        }
        byte[] data = ((IpmiPayloadResponse) result).getAddData();
        AirflowMeasurementData airflow = new AirflowMeasurementData();
        airflow.currentValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen);
        airflow.minValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 2);
        airflow.maxValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 4);
        airflow.avgValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 6);
        return externalEventHandler.handleEvent(airflow, null);
    }
}
