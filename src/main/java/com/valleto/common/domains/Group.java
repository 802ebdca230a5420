/*
 * A mutable holder for one group. The id is a String supplied by the caller. joinAllowInGroupOnly
 * defaults to false, and no setter checks its value.
 */
package com.valleto.common.domains;

/**
 * A named group of devices.
 */
public class Group {

    private String id;
    private String name;
    private String icon;
    private boolean joinAllowInGroupOnly;
    /**
     * A free string. No accepted values are checked in this class.
     */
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
