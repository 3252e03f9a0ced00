// Replaces DCM's asynchronous answer callback of the plug-in API.
package com.intel.dcm.intf.plugin.helpers;

/**
 * Receives the answer of a job: a result or an error.
 */
public interface NodeCommEventHandler {

    int handleEvent(Object result, Throwable e);
}
