package fenrenia;

import static fenrenia.PluginHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import org.junit.jupiter.api.Test;

/**
 * All tests share one harness and one device directory, so each test uses addresses no other test
 * touches.
 */
class ConnectTest extends PluginTestBase {

    /**
     * Writes the device file first; the node connects to whatever file exists at call time.
     */
    private static PluginHarness.Answer connect(String address, String... changes) throws Exception {
        PluginHarness.device(address, changes);
        return call(harness.node(address)::connect);
    }

    /**
     * The message is also passed as the failure text, so a mismatch shows what was actually
     * received.
     */
    private static void assertRefused(PluginHarness.Answer answer, String message) {
        assertEquals(false, answer.result());
        assertTrue(answer.error().getMessage().contains(message), answer.error().getMessage());
    }

    /**
     * Only valid for PluginOperationFailedException errors; any other error type fails with a
     * ClassCastException.
     */
    private static PluginOperationFailureReason reason(PluginHarness.Answer answer) {
        return ((PluginOperationFailedException) answer.error()).getOperationFailureReason();
    }

    @Test
    void xclarityNodeConnectsDisconnectsAndConnectsAgain() throws Exception {
        PluginHarness.device("127.0.2.1");
        PluginLenovoTMMImpl node = harness.node("127.0.2.1");
        assertEquals(true, call(node::connect).result());
        assertTrue(node.IMM3Support);
        assertEquals("4.0", node.nmCommands.getNmVersion());
        assertFalse(node.TMMKeyPresent);
        assertTrue(node.NMInitFinished.get());

        // After disconnect, jobs fail with PluginCommunicationException instead of reconnecting,
        // yet connect works again.
        assertEquals(true, call(node::disconnect).result());
        assertFalse(node.nmCommands.getConnectionState());
        assertEquals(PluginCommunicationException.class, call(node::getAllSensorData).error().getClass());
        assertEquals(true, call(node::connect).result());
    }

    @Test
    void imm2NodeNeedsALenovoModel() throws Exception {
        PluginHarness.device("127.0.2.2", "imm3=false");
        PluginLenovoTMMImpl node = harness.node("127.0.2.2");
        assertEquals(true, call(node::connect).result());
        assertFalse(node.IMM3Support);
        assertFalse(node.TMMKeyPresent);

        // The same imm3=false device is refused once its model string is replaced.
        assertRefused(connect("127.0.2.3", "imm3=false", "model=Contoso R740"), "can't be added with lenovo connector");
    }

    @Test
    void wrongPasswordOrNoBmcIsRefused() throws Exception {
        PluginHarness.Answer wrongPassword = connect("127.0.2.4", "password=other");
        assertRefused(wrongPassword, "Wrong user name or password");
        assertEquals(PluginOperationFailedException.class, wrongPassword.error().getClass());

        // No device file is written for this address, so nothing answers on the default port 623.
        PluginHarness.Answer noBmc = call(harness.node("127.0.2.5")::connect);
        assertRefused(noBmc, "No BMC answers at 127.0.2.5:623");
        assertEquals(PluginCommunicationException.class, noBmc.error().getClass());
    }

    @Test
    void cipherSuiteOutsideTheSelectionIsThrown() throws Exception {
        PluginHarness.device("127.0.2.6");
        PluginLenovoTMMImpl node = harness.node("127.0.2.6", "IPMI_CIPHER_SUITE=7");
        // An unaccepted suite throws from connect itself rather than reporting through the
        // handler; suite 17 is accepted.
        assertThrows(PluginIllegalArgumentException.class, () -> node.connect((result, e) -> 0));
        assertEquals(true, call(harness.node("127.0.2.6", "IPMI_CIPHER_SUITE=17")::connect).result());
    }

    @Test
    void preconfiguredConnectorOfAnotherPluginIsRefused() throws Exception {
        PluginHarness.device("127.0.2.7");
        // A CONNECTOR context value naming another plug-in refuses the node; the value "fenrenia"
        // connects.
        PluginHarness.Answer answer = call(harness.node("127.0.2.7", "CONNECTOR=nm30plugin")::connect);
        assertEquals(false, answer.result());
        assertEquals(PluginOperationFailureReason.WRONG_PRECONFIG_CONNECTOR, reason(answer));
        assertEquals(true, call(harness.node("127.0.2.7", "CONNECTOR=fenrenia")::connect).result());
    }

    @Test
    void nodeManagerVersions() throws Exception {
        // Worked versions: nmVersion 5 reports "3.0", 9 reports "5.0", 4 fails with WRONG_VERSION,
        // and a removed key reports no Node Manager.
        PluginHarness.device("127.0.2.8", "nmVersion=5", "nmSdr=false");
        PluginLenovoTMMImpl nm30 = harness.node("127.0.2.8");
        assertEquals(true, call(nm30::connect).result());
        assertEquals("3.0", nm30.nmCommands.getNmVersion());
        PluginHarness.device("127.0.2.9", "nmVersion=9");
        PluginLenovoTMMImpl newer = harness.node("127.0.2.9");
        assertEquals(true, call(newer::connect).result());
        assertEquals("5.0", newer.nmCommands.getNmVersion());

        PluginHarness.Answer old = connect("127.0.2.10", "nmVersion=4");
        assertEquals(PluginOperationFailureReason.WRONG_VERSION, reason(old));
        assertEquals(false, old.result());
        PluginHarness.Answer none = connect("127.0.2.11", "nmVersion=");
        assertRefused(none, "Node Manager is not supported");
    }

    @Test
    void nodeInS5ConnectsUnlessItsModelIsUnsupported() throws Exception {
        // A powered-off node still connects and keeps its session, but Node Manager init stays
        // unfinished.
        PluginHarness.device("127.0.2.12", "systemOn=false");
        PluginLenovoTMMImpl node = harness.node("127.0.2.12");
        assertEquals(true, call(node::connect).result());
        assertFalse(node.NMInitFinished.get());
        assertTrue(node.nmCommands.getConnectionState());

        assertRefused(connect("127.0.2.13", "systemOn=false", "model=Lenovo ThinkSystem SR665"),
                "can't be added with this connector with model: Lenovo ThinkSystem SR665");
    }

    @Test
    void inbandLinkComesUpBesideTheIpmiSession() throws Exception {
        PluginHarness.device("127.0.2.14");
        PluginLenovoTMMImpl node = harness.node("127.0.2.14", "INBAND_ADDRESS=127.0.2.14", "INBAND_USERNAME=root",
                "INBAND_PASSWORD=secret", "INBAND_OS_TYPE=linux");
        PluginHarness.Answer answer = call(node::connect);
        assertEquals(true, answer.result());
        // The inband link comes up asynchronously; after the pause, the counter shows connect
        // still answered only once.
        Thread.sleep(300);
        assertEquals(1, answer.answers().get());
        assertTrue(node.inbandCommand.getNodeCapabilities()
                .isCapabilitySupported(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));
    }
}
