/*
 * Registers system administration endpoints: restart and reboot, advanced and multicast settings,
 * keywords, versions, update checks and downloads, device and group permissions, the controller
 * clock, and export or import of settings. Most handlers parse a JSON body into a domain type or
 * map and return the service result.
 */
package com.valleto.director.api2;

import com.valleto.common.domains.Permission;
import com.valleto.common.domains.RestSystemClockInfo;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.rest.RestGroup;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.enums.UpdateStatus;

import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Part;

import static spark.Spark.delete;
import static spark.Spark.get;
import static spark.Spark.post;

public class SystemRoutes extends ApiBase{
    public SystemRoutes() {
        get("/api/v2/systemRestart", (req, res) -> settingsService.restartController());
        get("/api/v2/systemReboot", (req, res) -> settingsService.rebootController());
        get("/api/v2/advanceSettings", (req, res) -> settingsService.getAdvanceSettings());
        post("/api/v2/advanceSettings", (req, res) -> {
            Map map = Utils.readJson(req.body(), Map.class);
            return settingsService.setAdvanceSettings(map);
        });
        get("/api/v2/multicastData", (req, res) -> settingsService.getMulticastData(), new JsonTransformer());
        get("/api/v2/systemKeywords", (req, res) -> director.getNameValidationService().getKeyWords( ), new JsonTransformer());
        post("/api/v2/multicastData", (req, res) -> {
            Map map = Utils.readJson(req.body(), Map.class);
            return settingsService.setMulticastData(map);
        });
        get("/api/v2/rebootConfig", (req, res) -> settingsService.getRebootConfig(), new JsonTransformer());
        get("/api/v2/getVersions", (req, res) -> settingsService.getVersions(), new JsonTransformer());
        get("/api/v2/checkForUpdates/:updateComponent", (req, res) -> {
            // Checking for updates is gated by the update status. A status map with
            // "unableToConnect" is returned unchanged; status BLOCK returns "error:" plus the
            // localized "updateNotAllowed" text; only otherwise does the check for the named
            // component run.
            Map statusMap = directorUpdateService.getUpdateStatus();
            if(statusMap.containsKey("unableToConnect")){
                return statusMap;
            }else{
                if (Utils.checkEquals(statusMap.get("status"), UpdateStatus.BLOCK.name())) {
                    return "error:"+languageService.getString("updateNotAllowed");
                }else {
                    String updateComponent = req.params("updateComponent");
                    return directorUpdateService.checkUpdate(updateComponent);
                }
            }

        }, new JsonTransformer());
        get("/api/v2/downloadDeviceUpdate/:updateComponent", (req, res) -> {
            String updateComponent = req.params("updateComponent");
            return directorUpdateService.downloadUpdate(updateComponent);
        }, new JsonTransformer());
        get("/api/v2/downloadLocalDeviceUpdate/:updateComponent", (req, res) -> {
            String updateComponent = req.params("updateComponent");
            return directorUpdateService.applyLocalUpdate(updateComponent);
        }, new JsonTransformer());
        get("/api/v2/devicePermissions", (req, res) -> permissionService.getDevicePermissions(), new JsonTransformer());
        post("/api/v2/devicePermissions", (req, res) -> {
            Permission permission = Utils.readJson(req.body(), Permission.class);
            return permissionService.saveDevicePermission(permission);
        }, new JsonTransformer());

        delete("/api/v2/devicePermissions/:permissionId", (req, res) -> {
            String permissionId = req.params("permissionId");
            return permissionService.deletePermission(permissionId);
        });

        post("/api/v2/addGroupPermission", (req, res) -> {
            RestGroup restGroup = Utils.readJson(req.body(), RestGroup.class);
            return permissionService.saveGroupPermission(restGroup);
        }, new JsonTransformer());
        post("/api/v2/deleteGroupPermission", (req, res) -> {
            RestGroup restGroup = Utils.readJson(req.body(), RestGroup.class);
            return permissionService.deleteGroupPermission(restGroup);
        }, new JsonTransformer());

        post("/api/v2/currentTime", (req, res) -> {
            // The raw request body is logged at info level before it is parsed into clock info.
            LogManager.logInfo("Request Body : " + req.body());
            RestSystemClockInfo clockInfo = Utils.readJson(req.body(), RestSystemClockInfo.class);
            return systemService.updateCurrentTime(clockInfo);
        }, new JsonTransformer());
        get("/api/v2/currentTime", (req, res) -> systemService.getCurrentTime(), new JsonTransformer());

        get("/api/v2/exportDirectorSettings", (req, res) -> {
            // The export is sent as a zip named UIsettings.exp. On failure the error is logged and
            // the reply is status 500 with an empty body.
            LogManager.logDebug("Export Settings");
            try {
                res.raw().setContentType("application/zip");
                res.raw().setHeader("Content-Disposition",
                        "attachment; filename=UIsettings.exp");
                return settingsService.exportDirectorSettings();
            } catch (Exception e) {
                LogManager.logError("Error in download zip ",e);
                res.status(500);
            }
            return "";
        });
        post("/api/v2/importDirectorSettings", (req, res) -> {
            LogManager.logDebug("Import Settings");
            try {
                // Jetty parses multipart bodies only after this attribute is set, so it must come
                // before getPart. The config home directory is used as the temporary upload
                // location.
                req.attribute("org.eclipse.jetty.multipartConfig",
                        new MultipartConfigElement(director.getConfigService().getHomeDir()));
                Part filePart = req.raw().getPart("file");
                String fileName = filePart.getSubmittedFileName();
                // The uploaded name has ".exp" replaced with ".zip" before import, so
                // "UIsettings.exp" is handed on as "UIsettings.zip". Any failure is logged and an
                // empty string is returned.
                fileName = fileName.replace(".exp",".zip");
                return director.getSettingsService().importDirectorSettings(filePart,fileName);
            } catch (Exception e) {
                LogManager.logError("Error in download zip ",e);
            }
            return "";
        }, new JsonTransformer());
    }
}
