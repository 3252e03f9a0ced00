// Replaces DCM's description of a plug-in property.
package com.intel.dcm.intf.plugin.helpers;

/**
 * A node property the plug-in knows, with its options.
 */
public class PropertyEx {

    private final String name;
    private final Option[] options;

    public PropertyEx(String name, Option[] options) {
        this.name = name;
        this.options = options;
    }

    public String getName() {
        return name;
    }

    public Option[] getOptions() {
        return options;
    }
}
