package fenrenia;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs a test class against one plug-in started in Felix.
 */
abstract class PluginTestBase {

    /**
     * One harness per test class; its tests must use distinct addresses.
     */
    static PluginHarness harness;

    @BeforeAll
    static void start() throws Exception {
        harness = new PluginHarness();
    }

    @AfterAll
    static void stop() throws Exception {
        harness.close();
    }
}
