package com.valleto.common.services;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Settings of the program, kept in homeDir/config.json.
 */
public abstract class CommonConfigService extends CommonAbstractService {

    protected String homeDir;
    protected File configFile;
    protected Map<String, Object> configMap;
    protected boolean previewImageButtonEnabled;

    public abstract String getHomeDir();

    public abstract Map<String, Object> getConfigMap();

    public abstract Object getValue(String key);

    public abstract String getStringValue(String key);

    public abstract int getIntValue(String key);

    public abstract long getLongValue(String key);

    public abstract boolean getBooleanValue(String key);

    public abstract Map getMapValue(String key);

    public abstract List getListValue(String key);

    public abstract void setValue(String key, Object value, Boolean writeToFile);

    public abstract void saveConfig();

    /** Stores the value and writes config.json. */
    public void setValue(String key, Object value) {
        setValue(key, value, Boolean.TRUE);
    }

    /**
     * The control-UI-only product is a build of its own, chosen before config.json is read: here by the
     * system property "controlUIAppOnly".
     */
    public boolean isControlUIAppOnly() {
        return Boolean.getBoolean("controlUIAppOnly");
    }

    public boolean isPreviewImageButtonEnabled() {
        return previewImageButtonEnabled;
    }

    /** Default value of config key "email_settings". */
    public Object getEmailSettings() {
        return new com.valleto.common.domains.EmailSettings();
    }
}
