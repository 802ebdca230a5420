package com.valleto.common.controllers;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.services.CommonServiceManager;

import java.util.LinkedHashMap;
import java.util.Map;

import spark.Spark;

/**
 * General routes: the configuration properties (config.json without the licence key and mail account)
 * and the layout of the web UI.
 */
public class CommonGeneralController {

    public CommonGeneralController() {
        CommonServiceManager manager = CommonServiceManager.getInstance();
        Spark.get("/api/v2/configProperties", (req, res) -> {
            Map<String, Object> properties = new LinkedHashMap<>(manager.getCommonConfigService().getConfigMap());
            properties.remove("registrationKey");
            properties.remove("email_settings");
            return properties;
        }, new JsonTransformer());
        Spark.get("/api/v2/layout/config", (req, res) -> manager.getControlUIExecutionService().getLayout(),
                new JsonTransformer());
    }
}
