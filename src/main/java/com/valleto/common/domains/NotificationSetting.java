/*
 * Two maps keyed by notification type. Both start as empty LinkedHashMaps that keep insertion
 * order. Each setter replaces its map with the one given, which may not keep order.
 */
package com.valleto.common.domains;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which notification mails are sent, and their subject lines, by notification type.
 */
public class NotificationSetting {

    private Map<String, Boolean> enabled = new LinkedHashMap<>();
    private Map<String, String> subjects = new LinkedHashMap<>();

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public void setEnabled(Map<String, Boolean> enabled) {
        this.enabled = enabled;
    }

    public Map<String, String> getSubjects() {
        return subjects;
    }

    public void setSubjects(Map<String, String> subjects) {
        this.subjects = subjects;
    }
}
