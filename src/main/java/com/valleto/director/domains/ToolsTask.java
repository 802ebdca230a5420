/*
 * Describes one tools task: its section, engine type, device type id, target devices and matrix
 * commands. The selection defaults to individual devices and a group selection of "ALL_DEVICES"
 * until a setter replaces them. The lists are held by reference.
 */
package com.valleto.director.domains;

import com.valleto.common.enums.DeviceSelectionType;
import com.valleto.director.enums.ToolTaskSection;

import java.util.List;

public class ToolsTask {

    private ToolTaskSection section;
    private String engineType;
    private String deviceTypeId;
    /**
     * Null until set. The getter returns the stored list itself, not a copy.
     */
    private List<String> devices;
    /**
     * Defaults to `INDIVIDUAL`, so a task that never sets a selection type still has a non-null
     * value.
     */
    private DeviceSelectionType deviceSelectionType = DeviceSelectionType.INDIVIDUAL;
    /**
     * Null until `setMatrixCommands` runs.
     */
    private List<String> matrixCommands;
    /**
     * A plain string default with no enum or check behind it. Any string, including null, can
     * replace it.
     */
    private String groupSelection = "ALL_DEVICES";
    
    public String getGroupSelection() { return groupSelection; }
    public void setGroupSelection(String groupSelection) { this.groupSelection = groupSelection; }

    public ToolTaskSection getSection() {
        return section;
    }
    
    public List<String> getDevices() {
        return devices;
    }

    public void setSection(ToolTaskSection section) {
        this.section = section;
    }

    public void setDevices(List<String> devices) {
        this.devices = devices;
    }

    public DeviceSelectionType getDeviceSelectionType() {
        return deviceSelectionType;
    }

    public void setDeviceSelectionType(DeviceSelectionType deviceSelectionType) {
        this.deviceSelectionType = deviceSelectionType;
    }

    public String getEngineType() {
        return engineType;
    }

    public void setEngineType(String engineType) {
        this.engineType = engineType;
    }

    public List<String> getMatrixCommands() {
        return matrixCommands;
    }

    public void setMatrixCommands(List<String> matrixCommands) {
        this.matrixCommands = matrixCommands;
    }

    public String getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(String deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }
}
