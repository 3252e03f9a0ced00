// Stand-in for the DCM console's part that loads the connector bundle and runs jobs on one node.
package com.intel.dcm.core;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;

import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import fenrenia.Activator;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Starts an embedded Felix framework, starts the connector's Activator with the system bundle's context,
 * creates the node of a node file and runs the jobs named on the command line, one printed line per job.
 * Usage: {@code DcmHost <node.properties> <job> [args] <job> [args] ...}
 */
public final class DcmHost {

    private static final long ANSWER_SECONDS = 60;

    private DcmHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: DcmHost <node.properties> <job> [args] <job> [args] ...");
            System.exit(2);
        }
        Properties node = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            node.load(reader);
        }
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, "target/felix-cache",
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        BundleContext context = felix.getBundleContext();
        Activator activator = new Activator();
        activator.start(context);
        boolean done;
        try {
            PluginMgmt plugin = context.getService(context.getServiceReference(PluginMgmt.class));
            done = run(plugin, node, Arrays.asList(args).subList(1, args.length));
        } finally {
            activator.stop(context);
            felix.stop();
            felix.waitForStop(10000);
        }
        if (!done) {
            System.exit(1);
        }
    }

    /** Creates the node as DCM does and runs the jobs; false when the node file is refused. */
    private static boolean run(PluginMgmt plugin, Properties node, List<String> jobs) throws Exception {
        for (PropertyEx property : plugin.getPluginProperties()) {
            for (Option option : property.getOptions()) {
                if (option.getType() == OptionType.DEFAULT) {
                    node.putIfAbsent(property.getName(), option.getValue());
                } else if (option.getType() == OptionType.MANDATORY && Boolean.parseBoolean(option.getValue())
                        && !node.containsKey(property.getName())) {
                    System.out.println("The node file lacks the mandatory property " + property.getName());
                    return false;
                }
            }
        }
        ConcurrentMap<PluginContextKey, Object> nodeContext = new ConcurrentHashMap<>();
        for (PluginContextKey key : PluginContextKey.values()) {
            if (node.containsKey(key.name())) {
                nodeContext.put(key, node.getProperty(key.name()));
            }
        }
        NodeMgmt nodeMgmt = plugin.getNodeMgmtInstance(node, nodeContext);
        int start = 0;
        while (start < jobs.size()) {
            int end = start + 1;
            while (end < jobs.size() && job(jobs.get(end)) == null) {
                end++;
            }
            List<String> jobArgs = jobs.subList(start + 1, end);
            String label = String.join(" ", jobs.subList(start, end));
            System.out.println(label + " -> " + runJob(plugin, nodeMgmt, node, jobs.get(start), jobArgs));
            start = end;
        }
        return true;
    }

    private static Method job(String name) {
        for (Class<?> api : List.of(PluginMgmt.class, NodeMgmt.class)) {
            for (Method method : api.getMethods()) {
                if (method.getName().equals(name)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static String runJob(PluginMgmt plugin, NodeMgmt node, Properties nodeProperties, String name,
            List<String> args) {
        Method method = job(name);
        if (method == null) {
            return "threw NoSuchMethodException: no job " + name;
        }
        CompletableFuture<String> answer = new CompletableFuture<>();
        NodeCommEventHandler handler = (result, e) -> {
            String error = e == null ? "" : "error " + describe(e);
            answer.complete(result == null ? (e == null ? "ok" : error) : format(result) + (e == null ? "" : ", " + error));
            return 0;
        };
        try {
            Object[] values = arguments(method.getParameterTypes(), args, handler, nodeProperties);
            Object target = method.getDeclaringClass() == PluginMgmt.class ? plugin : node;
            Object returned = method.invoke(target, values);
            if (!Arrays.asList(method.getParameterTypes()).contains(NodeCommEventHandler.class)) {
                return method.getReturnType() == void.class ? "done" : format(returned);
            }
            return answer.get(ANSWER_SECONDS, TimeUnit.SECONDS);
        } catch (InvocationTargetException e) {
            return "threw " + describe(e.getCause());
        } catch (TimeoutException e) {
            return "no answer within " + ANSWER_SECONDS + " s";
        } catch (Exception e) {
            return "threw " + describe(e);
        }
    }

    /** Turns the job's arguments into its parameters; a power domain may stand anywhere. */
    private static Object[] arguments(Class<?>[] types, List<String> args, NodeCommEventHandler handler,
            Properties nodeProperties) {
        List<String> rest = new ArrayList<>(args);
        StatisticsDomainId domain = null;
        for (StatisticsDomainId id : StatisticsDomainId.values()) {
            if (rest.remove(id.name())) {
                domain = id;
            }
        }
        Iterator<String> tokens = rest.iterator();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == NodeCommEventHandler.class) {
                values[i] = handler;
            } else if (type == StatisticsDomainId.class) {
                values[i] = domain;
            } else if (type == int.class) {
                values[i] = Integer.parseInt(tokens.next());
            } else if (type == Long.class) {
                values[i] = Long.valueOf(tokens.next());
            } else if (type == ZonedDateTime.class) {
                values[i] = ZonedDateTime.parse(tokens.next());
            } else if (type == ControlPolicy.class) {
                ControlPolicy policy = new ControlPolicy();
                policy.setLimit(Integer.parseInt(tokens.next()));
                values[i] = policy;
            } else if (type == List.class) {
                List<UnhealthySensorThresholdData> thresholds = new ArrayList<>();
                tokens.forEachRemaining(token -> {
                    String[] f = token.split(":");
                    UnhealthySensorThresholdData threshold = new UnhealthySensorThresholdData();
                    threshold.sensorName = f[0];
                    threshold.lowerThreshold = Integer.parseInt(f[1]);
                    threshold.upperThreshold = Integer.parseInt(f[2]);
                    thresholds.add(threshold);
                });
                values[i] = thresholds;
            } else if (type == Properties.class) {
                Properties properties = new Properties();
                properties.putAll(nodeProperties);
                tokens.forEachRemaining(token -> properties.setProperty(token.substring(0, token.indexOf('=')),
                        token.substring(token.indexOf('=') + 1)));
                values[i] = properties;
            }
        }
        return values;
    }

    private static String describe(Throwable e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /** Objects as {@code Class{field=value, ...}}, arrays, collections and maps element by element. */
    static String format(Object value) {
        if (value == null || value instanceof Enum || value.getClass().getName().startsWith("java.")
                && !(value instanceof Collection) && !(value instanceof Map)) {
            return String.valueOf(value);
        }
        StringJoiner text;
        if (value.getClass().isArray()) {
            text = new StringJoiner(", ", "[", "]");
            for (int i = 0; i < Array.getLength(value); i++) {
                text.add(format(Array.get(value, i)));
            }
        } else if (value instanceof Collection) {
            text = new StringJoiner(", ", "[", "]");
            for (Object element : (Collection<?>) value) {
                text.add(format(element));
            }
        } else if (value instanceof Map) {
            text = new StringJoiner(", ", "{", "}");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                text.add(format(entry.getKey()) + "=" + format(entry.getValue()));
            }
        } else {
            text = new StringJoiner(", ", value.getClass().getSimpleName() + "{", "}");
            for (Field field : value.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        text.add(field.getName() + "=" + format(field.get(value)));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return text.toString();
    }
}
