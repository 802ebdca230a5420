package com.valleto.common.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * A group as the REST API shows it.
 */
public class RestGroup {

    private String id;
    private String name;
    private String icon;
    private List<String> devices = new ArrayList<>();
    private boolean joinAllowInGroupOnly;
    private String deviceSelectionType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<String> getDevices() {
        return devices;
    }

    public void setDevices(List<String> devices) {
        this.devices = devices;
    }

    public boolean isJoinAllowInGroupOnly() {
        return joinAllowInGroupOnly;
    }

    public void setJoinAllowInGroupOnly(boolean joinAllowInGroupOnly) {
        this.joinAllowInGroupOnly = joinAllowInGroupOnly;
    }

    public String getDeviceSelectionType() {
        return deviceSelectionType;
    }

    public void setDeviceSelectionType(String deviceSelectionType) {
        this.deviceSelectionType = deviceSelectionType;
    }
}
