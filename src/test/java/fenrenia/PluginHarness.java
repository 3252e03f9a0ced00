/*
 * Gives the tests a running plug-in and a way to reach it. The constructor starts Felix, starts
 * the Activator with the system bundle's context and looks up the PluginMgmt service that the
 * Activator registers. Device files go into one temporary directory whose path is put into the
 * bmc.dir system property when the class loads, before any node exists. node() builds a node from
 * properties, connected() writes a device file and connects the node, and call() runs a job and
 * waits for its first answer.
 */
package fenrenia;

import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Starts the plug-in in Felix as the host does, writes device files and runs node jobs.
 */
final class PluginHarness implements AutoCloseable {

    /** A job's answer and how many answers came. */
    record Answer(Object result, Throwable error, AtomicInteger answers) {
    }

    /**
     * A node job that receives the handler it answers to, usually a method reference such as
     * node::connect.
     */
    interface Job {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    static final Path DEVICES;

    static {
        try {
            // The directory is created once per JVM, so every harness and test class shares it;
            // distinct addresses keep their files apart.
            DEVICES = Files.createTempDirectory("bmc");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("bmc.dir", DEVICES.toString());
    }

    final Felix felix;
    final BundleContext context;
    final Activator activator = new Activator();
    final PluginMgmt plugin;

    PluginHarness() throws Exception {
        // The cache lives in target/felix-cache and is cleaned only on the framework's first init.
        felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-cache",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        context = felix.getBundleContext();
        activator.start(context);
        plugin = context.getService(context.getServiceReference(PluginMgmt.class));
    }

    @Override
    public void close() throws Exception {
        activator.stop(context);
        felix.stop();
        felix.waitForStop(10000);
    }

    /** Writes the device file of an address: the sample SR650 with changes "key=value" ("key=" drops it). */
    static void device(String address, String... changes) throws IOException {
        Properties device = new Properties();
        // The path is relative to the working directory, so the tests must run where stubs/bmc
        // exists.
        try (Reader reader = Files.newBufferedReader(Path.of("stubs/bmc/127.0.0.1.properties"))) {
            device.load(reader);
        }
        for (String change : changes) {
            // Splits at the first '=' only, so values may contain '='. A change without any '='
            // has no kv[1] and throws ArrayIndexOutOfBoundsException.
            String[] kv = change.split("=", 2);
            if (kv[1].isEmpty()) {
                device.remove(kv[0]);
            } else {
                device.setProperty(kv[0], kv[1]);
            }
        }
        try (Writer writer = Files.newBufferedWriter(DEVICES.resolve(address + ".properties"))) {
            device.store(writer, null);
        }
    }

    /** A node of the address with the sample credentials and extra node properties "key=value". */
    PluginLenovoTMMImpl node(String address, String... properties) throws Exception {
        Properties props = new Properties();
        props.setProperty("BMC_ADDRESS", address);
        props.setProperty("BMC_USER", "USERID");
        props.setProperty("BMC_PASSWORD", "PASSW0RD");
        ConcurrentHashMap<PluginContextKey, Object> nodeContext = new ConcurrentHashMap<>();
        for (String property : properties) {
            String[] kv = property.split("=", 2);
            // A CONNECTOR value goes both into the properties and into the node context.
            props.setProperty(kv[0], kv[1]);
            if (kv[0].equals("CONNECTOR")) {
                nodeContext.put(PluginContextKey.CONNECTOR, kv[1]);
            }
        }
        return (PluginLenovoTMMImpl) plugin.getNodeMgmtInstance(props, nodeContext);
    }

    /** A node of a new device file, connected. */
    PluginLenovoTMMImpl connected(String address, String... changes) throws Exception {
        device(address, changes);
        PluginLenovoTMMImpl node = node(address);
        // Anything but TRUE fails, including the null result of an error answer.
        if (!Boolean.TRUE.equals(call(node::connect).result())) {
            throw new IllegalStateException("connect failed");
        }
        return node;
    }

    /** Runs a job and waits for its first answer. */
    static Answer call(Job job) throws Exception {
        CompletableFuture<Answer> first = new CompletableFuture<>();
        AtomicInteger answers = new AtomicInteger();
        // Every answer raises the count, but only the first one completes the future; callers can
        // read later answers through Answer.answers.
        job.run((result, e) -> {
            answers.incrementAndGet();
            first.complete(new Answer(result, e, answers));
            return 0;
        });
        // Waits up to 30 seconds; a job that never answers ends in a TimeoutException.
        return first.get(30, TimeUnit.SECONDS);
    }
}
