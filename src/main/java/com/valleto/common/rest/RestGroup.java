package com.valleto.common.rest;

import com.valleto.common.domains.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * A group as the REST API shows it, with the MAC addresses of its devices.
 */
public class RestGroup extends Group {

    private List<String> devices = new ArrayList<>();

    public List<String> getDevices() {
        return devices;
    }

    public void setDevices(List<String> devices) {
        this.devices = devices;
    }
}
