// Replaces DCM's IPMI-over-LAN library: one session per node with the SimulatedBmc of its address.
package ni.ipmilib;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * IPMI access to one BMC. Every call with a handler answers it exactly once, on the interface's own thread.
 */
public class IpmiInterface {

    /** A request run against the BMC of the session. */
    public interface Request {
        Object run(SimulatedBmc bmc) throws Exception;
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ipmi");
        thread.setDaemon(true);
        return thread;
    });
    private String ip;
    private int port;
    private int timeout;
    private String user;
    private String password;
    private volatile SimulatedBmc session;
    private volatile List<UnhealthySensorThresholdData> thresholds = List.of();

    public void init(String ip, int port) throws PluginInitializationException {
        if (ip == null || ip.isEmpty()) {
            throw new PluginInitializationException("The BMC address is empty");
        }
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    /** Seconds to wait for an answer; the stand-in BMC answers at once. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setAuthenticationParams(String ip, String user, String password, String bmcKey)
            throws PluginIllegalArgumentException {
        setAuthenticationParams(ip, user, password, bmcKey, -1);
    }

    /**
     * This stub keeps only the user and password, and ignores bmcKey and cipherSuite. In IPMI 2.0
     * over LAN (RMCP+), the BMC key and the cipher suite decide how a session is authenticated and
     * encrypted.
     */
    public void setAuthenticationParams(String ip, String user, String password, String bmcKey, int cipherSuite)
            throws PluginIllegalArgumentException {
        if (user == null) {
            throw new PluginIllegalArgumentException("The BMC user is missing");
        }
        this.user = user;
        this.password = password;
    }

    /** Runs a request against the BMC of the open session and answers the handler on the IPMI thread. */
    public void send(NodeCommEventHandler handler, Request request) {
        answer(handler, () -> {
            SimulatedBmc bmc = session;
            if (bmc == null) {
                throw new PluginCommunicationException("No IPMI session with " + ip);
            }
            return request.run(bmc);
        });
    }

    private void answer(NodeCommEventHandler handler, Callable<Object> call) {
        worker.execute(() -> {
            Object result = null;
            Exception error = null;
            try {
                result = call.call();
            } catch (Exception e) {
                error = e;
            }
            try {
                handler.handleEvent(result, error);
            } catch (RuntimeException e) {
                PluginLogger.error("Handler of an IPMI answer failed: " + e);
            }
        });
    }

    public void connect(NodeCommEventHandler handler) {
        answer(handler, () -> {
            SimulatedBmc bmc = SimulatedBmc.at(ip, port);
            if (bmc == null) {
                throw new PluginCommunicationException("No BMC answers at " + ip + ":" + port);
            }
            if (!bmc.accepts(user, password)) {
                throw new PluginOperationFailedException("Wrong user name or password for the BMC " + ip);
            }
            session = bmc;
            return true;
        });
    }

    public void disconnect(NodeCommEventHandler handler) {
        answer(handler, () -> {
            session = null;
            return true;
        });
    }

    public void getNodeCapabilities(NodeCommEventHandler handler) {
        send(handler, bmc -> {
            NodeCapabilities caps = new NodeCapabilities();
            caps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
            if (isSensorExisting(NodeCapabilityType.THERMAL)) {
                caps.addCapability(NodeCapabilityType.THERMAL);
            }
            return caps;
        });
    }

    public void getDeviceModel(NodeCommEventHandler handler) {
        send(handler, bmc -> bmc.text("model"));
    }

    public void getTMMKeyStatus(NodeCommEventHandler handler) {
        send(handler, SimulatedBmc::tmmKeyStatus);
    }

    public void getMeasurement(NodeCapabilityType type, NodeCommEventHandler handler) {
        send(handler, bmc -> {
            if (type != NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS) {
                throw new PluginUnsupportedOperationException("Measurement " + type + " is not supported over IPMI");
            }
            SystemOnStatusData data = new SystemOnStatusData();
            data.isSystemOn = bmc.isSystemOn();
            return data;
        });
    }

    public void getSensorReading(int sensorNumber, NodeCommEventHandler handler) {
        send(handler, bmc -> {
            SimulatedBmc.Sensor sensor = bmc.sensors().get(sensorNumber);
            if (sensor == null) {
                throw new PluginOperationFailedException("No sensor " + sensorNumber);
            }
            return (int) Math.round(sensor.reading());
        });
    }

    public byte[] getFirmwareVersion() {
        SimulatedBmc bmc = session;
        return bmc == null ? new byte[2] : bmc.firmware();
    }

    public int getManufacturerId() {
        SimulatedBmc bmc = session;
        return bmc == null ? 0 : bmc.number("manufacturerId", 0);
    }

    public int getProductId() {
        SimulatedBmc bmc = session;
        return bmc == null ? 0 : bmc.number("productId", 0);
    }

    public void getMacAddress(NodeCommEventHandler handler) {
        send(handler, bmc -> bmc.text("mac"));
    }

    public void getProductSerialNumber(NodeCommEventHandler handler) {
        send(handler, bmc -> bmc.text("serial"));
    }

    public void getFruProductAssetTag(NodeCommEventHandler handler) {
        send(handler, bmc -> bmc.text("assetTag"));
    }

    public void getSystemGuid(NodeCommEventHandler handler) {
        send(handler, bmc -> bmc.text("guid"));
    }

    public void getServiceConfiguration(NodeCommEventHandler handler) {
        send(handler, SimulatedBmc::serviceConfiguration);
    }

    /** Whether the SDR holds the Node Manager record. */
    public boolean hasNmSdrRecord() {
        SimulatedBmc bmc = session;
        return bmc != null && bmc.flag("nmSdr");
    }

    /** The sensors of the BMC's SDR. */
    public SensorConfig[] getSensorConfigList(String plugin, String model, int manufacturerId, int productId) {
        SimulatedBmc bmc = session;
        List<SensorConfig> list = new ArrayList<>();
        for (SimulatedBmc.Sensor sensor : bmc == null ? List.<SimulatedBmc.Sensor>of() : bmc.sensors().values()) {
            SensorConfig config = new SensorConfig();
            config.sensorName = sensor.name();
            config.unit = sensor.unit();
            list.add(config);
        }
        return list.toArray(new SensorConfig[0]);
    }

    public boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] configList) {
        if (type == NodeCapabilityType.THERMAL) {
            for (SensorConfig config : configList) {
                if (config.unit.equals("C") && config.sensorName.toLowerCase().contains("inlet")) {
                    return true;
                }
            }
            return false;
        }
        return type == NodeCapabilityType.MONITORING_SENSOR && configList.length > 0;
    }

    public boolean isSensorExisting(NodeCapabilityType type) {
        return isSensorExisting(type, getSensorConfigList(null, null, 0, 0));
    }

    public boolean initTempHealthMonitor() {
        return hasUnit("C");
    }

    public boolean initFanFailureMonitor() {
        return hasUnit("RPM");
    }

    public boolean initComponentHealthMonitor(String model) {
        return model != null && !model.isEmpty() && getSensorConfigList(null, model, 0, 0).length > 0;
    }

    /** Sensor name -> reading. */
    public void getSDRData(NodeCommEventHandler handler) {
        send(handler, bmc -> {
            Map<String, Double> readings = new LinkedHashMap<>();
            bmc.sensors().values().forEach(sensor -> readings.put(sensor.name(), sensor.reading()));
            return readings;
        });
    }

    public void setSensorsThreshold(List<UnhealthySensorThresholdData> sensorThresholds) {
        thresholds = new ArrayList<>(sensorThresholds);
    }

    /** Sensor name -> "OK" or "Critical", for each sensor that has a threshold. */
    public void getGenericHealthData(NodeCommEventHandler handler) {
        send(handler, bmc -> {
            Map<String, String> health = new LinkedHashMap<>();
            for (SimulatedBmc.Sensor sensor : bmc.sensors().values()) {
                for (UnhealthySensorThresholdData threshold : thresholds) {
                    if (threshold.sensorName.equals(sensor.name())) {
                        boolean inside = sensor.reading() >= threshold.lowerThreshold
                                && sensor.reading() <= threshold.upperThreshold;
                        health.put(sensor.name(), inside ? "OK" : "Critical");
                    }
                }
            }
            return health;
        });
    }

    private boolean hasUnit(String unit) {
        for (SensorConfig config : getSensorConfigList(null, null, 0, 0)) {
            if (config.unit.equals(unit)) {
                return true;
            }
        }
        return false;
    }
}
