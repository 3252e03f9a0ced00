// Replaces DCM's Node Manager 1.5 plug-in settings.
package nm15plugin;

import com.intel.dcm.core.PluginLogger;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings read from the optional {@code nm15.properties} of the working directory.
 */
public class Nm15Config {

    /** IPMI sensor number of the inlet temperature when NM has no thermal statistics, -1 for none. */
    public static int thermalSensorNum = -1;

    public static void readConfig() {
        Properties settings = read("nm15");
        thermalSensorNum = Integer.parseInt(settings.getProperty("thermalSensorNum", "-1").trim());
    }

    /** The settings of {@code <name>.properties} in the working directory, empty when there is none. */
    public static Properties read(String name) {
        Properties settings = new Properties();
        Path file = Path.of(name + ".properties");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                settings.load(reader);
            } catch (IOException e) {
                PluginLogger.error("Cannot read " + file + ": " + e);
            }
        }
        return settings;
    }
}
