/*
 * A mutable holder for device fields. The groups list starts empty, and setGroups keeps the list
 * it is given rather than a copy, so changes made by the caller show here.
 */
package com.valleto.common.domains;

import java.util.ArrayList;
import java.util.List;

/**
 * What every managed device has: its name, MAC address, alias and groups.
 */
public class CommonDevice {

    private String name;
    private String macAddress;
    private String alias;
    /**
     * Starts empty, so getGroups returns a list rather than null unless setGroups(null) is called.
     */
    private List<Group> groups = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }
}
