/*
 * Builds the layout map served to the UI. It reads the bundled default layout from the classpath
 * and overlays the layout file named by the layout.file setting. It then adds runtime flags taken
 * from the config and document services. In control-UI-only mode it also sets the title, logo and
 * section list; an IOException is logged and null is returned.
 */
package com.valleto.director.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

public class LayoutService extends DirectorServiceBase {

    public Map<String, Object> getLayout() {
        try {
            InputStream defaultInStr = this.getClass().getClassLoader()
                    .getResourceAsStream("data/layouts/default.json");
            ObjectMapper objectMapper = new ObjectMapper();
            Map defaultMap = objectMapper.readValue(defaultInStr, Map.class);
            // Keys in the named layout replace matching default keys. When layout.file is
            // default.json, the same resource is read twice and the overlay changes nothing.
            InputStream inStr = this.getClass().getClassLoader().getResourceAsStream("data/layouts/" +  serviceManager.getConfigService().getStringValue("layout.file"));
            Map layoutConfigMap = objectMapper.readValue(inStr, Map.class);
            defaultMap.putAll(layoutConfigMap);
            // These puts come after the overlay, so config-derived values override any same-named
            // key from either layout file.
            defaultMap.put("userManual", getDocumentService().isDocumentExists(false));
            defaultMap.put("commandManual", getDocumentService().isDocumentExists(true));
            defaultMap.put("codingEnv", getConfigService().getBooleanValue("dev.codingEnv"));
            defaultMap.put("customURL", getConfigService().getBooleanValue("customURL"));
            defaultMap.put("dateFormat",getConfigService().getStringValue("dateFormat"));
            defaultMap.put("timeFormat",getConfigService().getStringValue("timeFormat"));
            defaultMap.put("defaultMulticastRangeStart", getConfigService().getIntValue("defaultMulticastRangeStart"));
            defaultMap.put("deviceNameMaxLength", getConfigService().getIntValue("deviceNameMaxLength"));
            defaultMap.put("directorRestartTime", getConfigService().getIntValue("directorRestartTime"));
            defaultMap.put("jpgImagePreview",getConfigService().getBooleanValue("jpgImagePreview"));
            defaultMap.put("previewCacheInterval", getConfigService().getIntValue("previewCacheInterval"));
            defaultMap.put("controlUIApp", serviceManager.getConfigService().isControlUIAppOnly());
            defaultMap.put("previewImageButtonEnabled", commonServiceManager.getCommonConfigService().isPreviewImageButtonEnabled());

            if (serviceManager.getConfigService().isControlUIAppOnly()) {
                // A non-empty layoutName from the merged layout picks the custom branch. Both
                // branches show the same three sections, only in a different order.
                if(!Utils.checkNullEmpty(defaultMap.get("layoutName"))) { // custom UI Creator layout
                    defaultMap.put("toolTitle", "UI Creator Arranger");
                    defaultMap.put("imgProduct", "../../../../assets/custom/acme/Acme_UI-Creator_350x50.png");
                    defaultMap.put("visibleSections", Arrays.asList("GLOBAL_SETTINGS", "GLOBAL_CACHE_ASSISTANT", "CONTROL_UI"));
                } else {
                    defaultMap.put("toolTitle", "Control UI Director");
                    defaultMap.put("imgProduct", "../../../../assets/images/ControlUI_logo_350x50.png");
                    defaultMap.put("visibleSections", Arrays.asList("GLOBAL_SETTINGS", "CONTROL_UI", "GLOBAL_CACHE_ASSISTANT"));
                }
                defaultMap.put("defaultSection", "CONTROL_UI");
            }
            return defaultMap;
        } catch (IOException e) {
            LogManager.logError("Error reading default layout", e);
        }
        return null;
    }
}
