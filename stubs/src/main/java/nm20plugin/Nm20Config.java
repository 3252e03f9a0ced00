// Replaces DCM's Node Manager 2.0 plug-in settings.
package nm20plugin;

import java.util.Properties;

import nm15plugin.Nm15Config;

/**
 * Settings read from the optional {@code <plug-in name>.properties} of the working directory.
 */
public class Nm20Config {

    public static int policyIdShift = 0;
    public static boolean enableInventoryRedfishMonitoring = true;

    public static void readConfig(String name) {
        Properties settings = Nm15Config.read(name);
        policyIdShift = Integer.parseInt(settings.getProperty("policyIdShift", "0").trim());
        enableInventoryRedfishMonitoring = Boolean.parseBoolean(
                settings.getProperty("enableInventoryRedfishMonitoring", "true").trim());
    }
}
