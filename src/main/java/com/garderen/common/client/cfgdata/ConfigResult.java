package com.garderen.common.client.cfgdata;

/**
 * The value of one config variable, and whether it is an interp variable, the kind a template may
 * read through LocalConfig.getConfigValue.
 */
public class ConfigResult {
    private String value;
    private boolean interpVar;

    public ConfigResult(String value, boolean interpVar) {
        this.value = value;
        this.interpVar = interpVar;
    }

    public String getValue() {
        return value;
    }

    public boolean isInterpVar() {
        return interpVar;
    }
}
