// Replaces DCM's option of a plug-in property.
package com.intel.dcm.intf.plugin.helpers;

/**
 * One option of a plug-in property, such as its default value.
 */
public class Option {

    private final OptionType type;
    private final String value;

    public Option(OptionType type, String value) {
        this.type = type;
        this.value = value;
    }

    public OptionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
