// Replaces DCM's PluginLogger: one line per message on stderr.
package com.intel.dcm.core;

/**
 * Log of the plug-in, one line per message on standard error.
 */
public final class PluginLogger {

    private PluginLogger() {
    }

    public static void trace(String message) {
        log("TRACE", message);
    }

    public static void info(String message) {
        log("INFO", message);
    }

    public static void warn(String message) {
        log("WARN", message);
    }

    public static void error(String message) {
        log("ERROR", message);
    }

    private static void log(String level, String message) {
        System.err.println(level + " " + message);
    }
}
