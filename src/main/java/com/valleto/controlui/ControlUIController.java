package com.valleto.controlui;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.Utils;

import java.util.LinkedHashMap;
import java.util.Map;

import spark.Spark;

/**
 * Public routes of the control UI: its layout and the devices of a group, and, with the licence tab
 * "controlUI", the control UI app's own calls: preset names, running a preset for a button (with
 * &lt;&lt;button_name&gt;&gt;, or &lt;&lt;Encoder&gt;&gt; / &lt;&lt;Decoder&gt;&gt; for a split preset), device
 * previews and the state of a page.
 */
public class ControlUIController {

    public ControlUIController() {
        ControlUIExecutionService service = CommonServiceManager.getInstance().getControlUIExecutionService();
        ControlUIService ui = CommonServiceManager.getInstance().getControlUIService();
        Spark.get("/api/v2/public/common/layout/config", (req, res) -> service.getLayout(), new JsonTransformer());
        Spark.get("/api/v2/public/common/devices", (req, res) -> service.getDevices(
                req.queryParams("group") == null ? "ALL_DEVICES" : req.queryParams("group")), new JsonTransformer());

        Spark.before("/api/v2/public/controlui/*", (req, res) -> {
            if (!service.isControlUiEnabled()) {
                Spark.halt(403, "Access Denied");
            }
        });
        Spark.get("/api/v2/public/controlui/presets", (req, res) -> service.getPresetNames(), new JsonTransformer());
        // Body {preset, button, encoder, decoder}; answers {error, message}.
        Spark.post("/api/v2/public/controlui/execute", (req, res) -> {
            Map<String, String> body = Utils.readJson(req.body(), Map.class);
            Map<String, Object> result = new LinkedHashMap<>();
            if (!Utils.checkNullEmpty(body.get("encoder")) || !Utils.checkNullEmpty(body.get("decoder"))) {
                service.executeSplitPresetCommands(body.get("preset"), body.get("encoder"), body.get("decoder"),
                        body.get("button"), result);
            }
            else {
                result.put("message", service.executePresetCommands(body.get("preset"), body.get("button"), result));
            }
            result.putIfAbsent("error", false);
            return result;
        }, new JsonTransformer());
        Spark.get("/api/v2/public/controlui/preview/:deviceName",
                (req, res) -> Map.of("url", service.getDevicePreviewUrl(req.params("deviceName"))), new JsonTransformer());
        Spark.get("/api/v2/public/controlui/page/:page", (req, res) -> {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("currentPage", ui.getCurrentPage());
            result.put("elements", ui.getPage(req.params("page")));
            return result;
        }, new JsonTransformer());
    }
}
