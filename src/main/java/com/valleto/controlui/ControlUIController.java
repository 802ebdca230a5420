package com.valleto.controlui;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.services.CommonServiceManager;

import spark.Spark;

/**
 * Public routes of the control UI: its layout and the devices of a group.
 */
public class ControlUIController {

    public ControlUIController() {
        ControlUIExecutionService service = CommonServiceManager.getInstance().getControlUIExecutionService();
        Spark.get("/api/v2/public/common/layout/config", (req, res) -> service.getLayout(), new JsonTransformer());
        Spark.get("/api/v2/public/common/devices", (req, res) -> service.getDevices(
                req.queryParams("group") == null ? "ALL_DEVICES" : req.queryParams("group")), new JsonTransformer());
    }
}
