// Stand-in for a Lenovo server's BMC (IMM/XClarity) with its Node Manager firmware, read from a device file.
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * A simulated BMC, loaded from {@code <bmc.dir>/<address>.properties} (system property {@code bmc.dir},
 * default {@code stubs/bmc}), one per address for the life of the JVM. It keeps the NM state
 * (policies, control flags, power draw range, CUPS) that the requests change.
 */
public class SimulatedBmc {

    /** A sensor of the SDR. */
    public record Sensor(String name, String unit, double reading) {
    }

    static final int MIN_CORRECTION_MS = 1000;
    static final int MAX_CORRECTION_MS = 600000;
    static final int MIN_STATISTICS_PERIOD_S = 1;
    static final int MAX_STATISTICS_PERIOD_S = 3600;

    private static final Map<String, Optional<SimulatedBmc>> DEVICES = new ConcurrentHashMap<>();

    private final Properties device;
    private final SortedMap<Integer, Sensor> sensors = new TreeMap<>();
    /** domain -> policy id -> {enabled, limit, correction ms, statistics period s} */
    private final Map<Integer, Map<Integer, int[]>> policies = new HashMap<>();
    private final Set<Integer> domainControl = new HashSet<>();
    private final Map<Integer, Long> statisticsStart = new HashMap<>();
    private boolean globalControl;
    private boolean cupsEnabled;
    private int drawRangeMin;
    private int drawRangeMax;

    private SimulatedBmc(Properties device) {
        this.device = device;
        for (String key : device.stringPropertyNames()) {
            if (key.startsWith("sensor.")) {
                String[] f = device.getProperty(key).split(",");
                sensors.put(Integer.valueOf(key.substring(7)), new Sensor(f[0].trim(), f[1].trim(), Double.parseDouble(f[2])));
            }
        }
        if (device.containsKey("domain.0")) {
            drawRangeMin = domainValue(0, 0);
            drawRangeMax = domainValue(0, 1);
        }
    }

    /** The BMC of an address whatever the port, or null when there is no device file. */
    public static SimulatedBmc of(String address) {
        return DEVICES.computeIfAbsent(address, SimulatedBmc::load).orElse(null);
    }

    /** The BMC answering IPMI at address and port, or null. */
    public static SimulatedBmc at(String address, int port) {
        SimulatedBmc bmc = of(address);
        return bmc != null && bmc.number("port", 623) == port ? bmc : null;
    }

    private static Optional<SimulatedBmc> load(String address) {
        Path file = Path.of(System.getProperty("bmc.dir", "stubs/bmc"), address + ".properties");
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        Properties device = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            device.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the device file " + file, e);
        }
        return Optional.of(new SimulatedBmc(device));
    }

    public boolean accepts(String user, String password) {
        return device.getProperty("user", "").equals(user) && device.getProperty("password", "").equals(password);
    }

    public String text(String key) {
        return device.getProperty(key, "");
    }

    public boolean flag(String key) {
        return Boolean.parseBoolean(device.getProperty(key, "false"));
    }

    public int number(String key, int absent) {
        return Integer.parseInt(device.getProperty(key, String.valueOf(absent)).trim());
    }

    public boolean isSystemOn() {
        return Boolean.parseBoolean(device.getProperty("systemOn", "true"));
    }

    /** {major, minor} of the firmware version, e.g. 4.20. */
    public byte[] firmware() {
        String[] version = device.getProperty("firmware", "0.0").split("\\.");
        return new byte[] {Byte.parseByte(version[0]), Byte.parseByte(version[1])};
    }

    public SortedMap<Integer, Sensor> sensors() {
        return sensors;
    }

    /** The IPMI LAN service configuration: HTTP port at 23..26, HTTPS port at 27..30. */
    public byte[] serviceConfiguration() {
        byte[] data = new byte[45];
        data[1] = 1;
        data[5] = 1;
        put(data, 23, 4, number("httpPort", 0));
        put(data, 27, 4, number("httpsPort", 0));
        return data;
    }

    // ---- Lenovo OEM commands ----

    public IpmiPayloadResponse bmcCapabilities() {
        return new IpmiPayloadResponse(new byte[] {0, (byte) (flag("imm3") ? 0x10 : 0x01), 0});
    }

    public IpmiPayloadResponse enableNm() {
        return new IpmiPayloadResponse(new byte[0]);
    }

    /** Licence data; byte 3 would be 3 with a TMM key, which this stand-in never has. */
    public IpmiPayloadResponse licenseData() {
        return new IpmiPayloadResponse(new byte[4]);
    }

    /** TMM key status {completion, status}: no key. */
    public byte[] tmmKeyStatus() {
        return new byte[] {0x00, 0x01};
    }

    // ---- Intel Node Manager ----

    public synchronized IpmiPayloadResponse nmVersion() throws PluginOperationFailedException {
        byte[] data = nmAnswer(8);
        data[3] = (byte) number("nmVersion", 0);
        return new IpmiPayloadResponse(data);
    }

    /** Capabilities of a domain for a policy trigger (0 none, 1 inlet temperature, 4 boot time). */
    public synchronized IpmiPayloadResponse nmCapabilities(int domain, int trigger) throws PluginOperationFailedException {
        byte[] data = nmAnswer(21);
        checkDomain(domain);
        if (trigger == 1 && !device.containsKey("inletTemp") || trigger == 4 && !flag("bootTimePolicy")
                || trigger != 0 && trigger != 1 && trigger != 4) {
            throw new PluginOperationFailedException("Policy trigger " + trigger + " is not supported");
        }
        data[3] = (byte) domain;
        put(data, 4, 2, domain == 0 ? drawRangeMax : domainValue(domain, 1));
        put(data, 6, 2, domain == 0 ? drawRangeMin : domainValue(domain, 0));
        put(data, 8, 4, MIN_CORRECTION_MS);
        put(data, 12, 4, MAX_CORRECTION_MS);
        put(data, 16, 2, MIN_STATISTICS_PERIOD_S);
        put(data, 18, 2, MAX_STATISTICS_PERIOD_S);
        return new IpmiPayloadResponse(data);
    }

    /** Statistics: mode 1 power of the domain, 4 airflow, 5 outlet temperature. */
    public synchronized IpmiPayloadResponse nmStatistics(int mode, int domain) throws PluginOperationFailedException {
        byte[] data = nmAnswer(20);
        checkDomain(domain);
        String key = mode == 4 ? "airflow" : mode == 5 ? "outletTemp" : null;
        if (mode != 1 && (key == null || !device.containsKey(key))) {
            throw new PluginOperationFailedException("Statistics mode " + mode + " is not supported");
        }
        int value = mode == 1 ? domainValue(domain, 2) : number(key, 0);
        // Current, minimum, maximum and average readings all get the one value from the device
        // file, whereas Node Manager firmware reports them separately over the statistics period,
        // so callers here never see them differ.
        for (int offset = 3; offset <= 9; offset += 2) {
            put(data, offset, 2, value);
        }
        long now = System.currentTimeMillis() / 1000;
        put(data, 11, 4, now);
        put(data, 15, 4, now - statisticsStart.computeIfAbsent(domain, d -> now));
        data[19] = (byte) (domain | 0x40);
        return new IpmiPayloadResponse(data);
    }

    public synchronized IpmiPayloadResponse resetStatistics(int domain) throws PluginOperationFailedException {
        byte[] data = nmAnswer(3);
        checkDomain(domain);
        statisticsStart.put(domain, System.currentTimeMillis() / 1000);
        return new IpmiPayloadResponse(data);
    }

    public synchronized IpmiPayloadResponse nmPolicy(int domain, int policyId) throws PluginOperationFailedException {
        byte[] data = nmAnswer(16);
        int[] policy = policy(domain, policyId);
        data[3] = (byte) (domain | (policy[0] != 0 ? 0x10 : 0) | (domainControl.contains(domain) ? 0x20 : 0)
                | (globalControl ? 0x40 : 0));
        // Only the limit, correction time and statistics period are kept, so a stored policy's
        // trigger type, trigger limit and exception actions always read back as zero, unlike Node
        // Manager firmware, which returns them as set.
        put(data, 6, 2, policy[1]);
        put(data, 8, 4, policy[2]);
        put(data, 14, 2, policy[3]);
        return new IpmiPayloadResponse(data);
    }

    public synchronized IpmiPayloadResponse setNmPolicy(int domain, int policyId, boolean enable, int limit,
            int correctionMs, int statisticsPeriodS) throws PluginOperationFailedException {
        byte[] data = nmAnswer(3);
        checkDomain(domain);
        // Values are stored as given, with no check against the correction and statistics ranges
        // that nmCapabilities reports, whereas Node Manager firmware refuses a policy outside
        // them.
        policies.computeIfAbsent(domain, d -> new HashMap<>())
                .put(policyId, new int[] {enable ? 1 : 0, limit, correctionMs, statisticsPeriodS});
        return new IpmiPayloadResponse(data);
    }

    public synchronized IpmiPayloadResponse removeNmPolicy(int domain, int policyId) throws PluginOperationFailedException {
        byte[] data = nmAnswer(3);
        policy(domain, policyId);
        policies.get(domain).remove(policyId);
        return new IpmiPayloadResponse(data);
    }

    /** Enables or disables power control: flag 0 global, 1 a domain, 2 a policy. */
    public synchronized IpmiPayloadResponse enableNmControl(int flag, int domain, int policyId, boolean enable)
            throws PluginOperationFailedException {
        byte[] data = nmAnswer(3);
        if (flag == 0) {
            globalControl = enable;
        } else if (flag == 1) {
            checkDomain(domain);
            if (enable) {
                domainControl.add(domain);
            } else {
                domainControl.remove(domain);
            }
        } else {
            policy(domain, policyId)[0] = enable ? 1 : 0;
        }
        return new IpmiPayloadResponse(data);
    }

    /** Power range, NM 4.0 and later: current draw range, domain max and min, efficient power. */
    public synchronized IpmiPayloadResponse nmPowerRange(int domain) throws PluginOperationFailedException {
        byte[] data = nmAnswer(13);
        checkDomain(domain);
        if (number("nmVersion", 0) < 6) {
            throw new PluginOperationFailedException("Get power range needs Node Manager 4.0 or later");
        }
        put(data, 3, 2, domain == 0 ? drawRangeMin : domainValue(domain, 0));
        put(data, 5, 2, domain == 0 ? drawRangeMax : domainValue(domain, 1));
        put(data, 7, 2, domainValue(domain, 1));
        put(data, 9, 2, domainValue(domain, 0));
        put(data, 11, 2, number("efficientPower", 0));
        return new IpmiPayloadResponse(data);
    }

    public synchronized IpmiPayloadResponse setNmPowerDrawRange(int min, int max) throws PluginOperationFailedException {
        byte[] data = nmAnswer(3);
        drawRangeMin = min;
        drawRangeMax = max;
        return new IpmiPayloadResponse(data);
    }

    public synchronized IpmiPayloadResponse cupsCapabilities() throws PluginOperationFailedException {
        byte[] data = cupsAnswer(7);
        data[3] = (byte) (cupsEnabled ? 1 : 0);
        return new IpmiPayloadResponse(data);
    }

    public synchronized IpmiPayloadResponse setCupsConfiguration(boolean enable) throws PluginOperationFailedException {
        byte[] data = cupsAnswer(3);
        cupsEnabled = enable;
        return new IpmiPayloadResponse(data);
    }

    public synchronized IpmiPayloadResponse cupsConfiguration() throws PluginOperationFailedException {
        byte[] data = cupsAnswer(12);
        data[3] = (byte) (cupsEnabled ? 1 : 0);
        data[11] = (byte) number("cups", 0);
        return new IpmiPayloadResponse(data);
    }

    // ---- Redfish service ----

    public SortedMap<String, String> redfishMap(String prefix) {
        SortedMap<String, String> map = new TreeMap<>();
        for (String key : device.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                map.put(key.substring(prefix.length()), device.getProperty(key));
            }
        }
        return map;
    }

    /** The system event log: time -> text, from {@code sel.<n>=<ISO time>;<text>}. */
    public SortedMap<ZonedDateTime, String> selEntries() {
        SortedMap<ZonedDateTime, String> sel = new TreeMap<>();
        for (String entry : redfishMap("sel.").values()) {
            int split = entry.indexOf(';');
            sel.put(ZonedDateTime.parse(entry.substring(0, split).trim()), entry.substring(split + 1).trim());
        }
        return sel;
    }

    private byte[] nmAnswer(int length) throws PluginOperationFailedException {
        if (number("nmVersion", 0) == 0) {
            throw new PluginOperationFailedException("Intel Node Manager is not supported",
                    PluginOperationFailureReason.CAPABILITY_NOT_SUPPORTED);
        }
        if (!isSystemOn()) {
            throw new PluginOperationFailedException("Node Manager does not answer: the system is off");
        }
        byte[] data = new byte[length];
        data[0] = 0x57;
        data[1] = 0x01;
        return data;
    }

    private byte[] cupsAnswer(int length) throws PluginOperationFailedException {
        byte[] data = nmAnswer(length);
        if (!device.containsKey("cups")) {
            throw new PluginOperationFailedException("CUPS is not supported");
        }
        return data;
    }

    private void checkDomain(int domain) throws PluginOperationFailedException {
        if (!device.containsKey("domain." + domain)) {
            throw new PluginOperationFailedException("Power domain " + domain + " is not there");
        }
    }

    private int[] policy(int domain, int policyId) throws PluginOperationFailedException {
        checkDomain(domain);
        int[] policy = policies.getOrDefault(domain, Map.of()).get(policyId);
        if (policy == null) {
            throw new PluginOperationFailedException("No policy " + policyId + " in power domain " + domain);
        }
        return policy;
    }

    /** Field of {@code domain.<id>=<min W>,<max W>,<current W>}. */
    private int domainValue(int domain, int field) {
        return Integer.parseInt(device.getProperty("domain." + domain).split(",")[field].trim());
    }

    private static void put(byte[] data, int offset, int bytes, long value) {
        for (int i = 0; i < bytes; i++) {
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
