package com.valleto.controlui;

import com.valleto.common.exceptions.AppException;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.services.CommonServiceManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import spark.Filter;
import spark.Spark;

/**
 * Public routes of the control UI: its layout, the devices of a group and the preset names, and,
 * while the licence tab "controlUI" is on, running presets and device preview URLs.
 */
public class ControlUIController {

    public ControlUIController() {
        ControlUIExecutionService service = CommonServiceManager.getInstance().getControlUIExecutionService();
        Spark.get("/api/v2/public/common/layout/config", (req, res) -> service.getLayout(), new JsonTransformer());
        Spark.get("/api/v2/public/common/devices", (req, res) -> service.getDevices(
                req.queryParams("group") == null ? "ALL_DEVICES" : req.queryParams("group")), new JsonTransformer());
        Spark.get("/api/v2/public/common/presets", (req, res) -> service.getPresetNames(), new JsonTransformer());

        // A licence tab that is off answers "not supported", as the console does
        Filter licensed = (req, res) -> {
            // Evaluated per request, so switching the licence tab takes effect without restarting.
            if (!service.isControlUiEnabled()) {
                throw new AppException("not supported");
            }
        };
        Spark.before("/api/v2/public/common/preset/*", licensed);
        Spark.before("/api/v2/public/common/preview/*", licensed);
        // Loads the preset named in the path.
        Spark.post("/api/v2/public/common/preset/load/:preset", (req, res) -> service.loadPreset(req.params("preset")),
                new JsonTransformer());
        Spark.post("/api/v2/public/common/preset/execute/:preset", (req, res) -> {
            Map<String, Object> result = new LinkedHashMap<>();
            // The service can add fields to the map it receives; "message" is added after the call
            // returns, so it comes after those fields.
            result.put("message", service.executePresetCommands(req.params("preset"), req.queryParams("button"), result));
            return result;
        }, new JsonTransformer());
        // The reply holds a single "error" key with the service's return; the scratch map passed
        // in is discarded.
        Spark.post("/api/v2/public/common/preset/split/:preset", (req, res) -> Map.of("error",
                service.executeSplitPresetCommands(req.params("preset"), req.queryParams("encoder"),
                        req.queryParams("decoder"), req.queryParams("button"), new HashMap<>())), new JsonTransformer());
        // Answers with the preview URL for the device named in the path.
        Spark.get("/api/v2/public/common/preview/:deviceName", (req, res) -> service.getDevicePreviewUrl(
                req.params("deviceName")), new JsonTransformer());
    }
}
