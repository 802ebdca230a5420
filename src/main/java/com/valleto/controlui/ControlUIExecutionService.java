/*
 * Answers the control UI's requests for presets, devices, preview and page URLs, the layout and
 * preset runs, but every method here returns a fixed default without reading its arguments. List
 * queries get a new empty list and string or map queries get null. The split-preset run reports
 * true and the enabled check reports false, so a caller on these defaults receives only null,
 * empty or constant results.
 */
package com.valleto.controlui;

import com.valleto.common.domains.CommonDeviceSummary;
import com.valleto.common.services.CommonAbstractService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the control UI asks of the product: presets, devices, previews, layout and links. The product
 * overrides these; the defaults offer nothing.
 */
public class ControlUIExecutionService extends CommonAbstractService {

    public List<String> getPresetNames() {
        return new ArrayList<>();
    }

    public String loadPreset(String preset) {
        return null;
    }

    public String loadPreset(int source, String preset) {
        return null;
    }

    /**
     * Declares UnsupportedEncodingException although this body cannot throw it; callers still have
     * to handle it because the signature declares it.
     */
    public String generatePresetUrl(String remoteIp, String preset) throws UnsupportedEncodingException {
        return null;
    }

    public String generateControlUIUrl(String ip, String page) throws UnsupportedEncodingException {
        return null;
    }

    public List<CommonDeviceSummary> getDevices(String group) {
        return new ArrayList<>();
    }

    public String getDevicePreviewUrl(String name) {
        return null;
    }

    public Map<String, Object> getLayout() {
        return null;
    }

    /**
     * Reports true and leaves the result map untouched, so a caller sees success with nothing
     * filled in.
     */
    public boolean executeSplitPresetCommands(String preset, String encoder, String decoder, String btnName,
            Map<String, Object> result) {
        return true;
    }

    public String executePresetCommands(String preset, String btnName, Map<String, Object> result) {
        return null;
    }

    public boolean isControlUiEnabled() {
        return false;
    }

    public String getLocalIP() {
        return null;
    }
}
