/*
 * Builds a nested map of the form desired → devices and desired → results, and adds entries to
 * those two inner maps.
 */
package com.valleto.director.domains;

import java.util.HashMap;
import java.util.Map;

public class IOTState {

    private Map<String, Map<String, Map<String, Object>>> state = new HashMap<>();

    public IOTState() {
        Map desired = new HashMap();
        desired.put("devices", new HashMap<>());
        desired.put("results", new HashMap<>());
        this.state.put("desired", desired);
    }

    public Map<String, Map<String, Map<String, Object>>> getState() {
        return state;
    }

    /**
     * addDevice and addResult expect the new map to contain desired with devices and results;
     * otherwise they throw NullPointerException.
     */
    public void setState(Map<String, Map<String, Map<String, Object>>> state) {
        this.state = state;
    }

    public void addDevice(IOTDeviceData iotDeviceData) {
        this.state.get("desired").get("devices").put(iotDeviceData.getMacAddress(), iotDeviceData);
    }

    public void addResult(String id, String result) {
        this.state.get("desired").get("results").put(id, result);
    }
}
