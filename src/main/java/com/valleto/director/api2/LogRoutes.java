/*
 * Registers the log endpoints: the system log, reading and setting the log level, and downloading
 * the logs as an archive, all from the log helper service.
 */
package com.valleto.director.api2;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.LogManager;

import static spark.Spark.get;

public class LogRoutes extends ApiBase{
    public LogRoutes() {

        get("/api/v2/systemLog",(req, res) -> logHelperService.getSystemLog(),new JsonTransformer());
        get("/api/v2/getLogLevel",(req, res) -> logHelperService.getLogLevel(),new JsonTransformer());
        get("/api/v2/setLogLevel/:logLevel",(req, res) -> logHelperService.setLogLevel(req.params(":logLevel")),new JsonTransformer());
        get("/api/v2/saveLog", (req,res) -> {
            try {
                // The zip is sent with the fixed name "softwareLog.exp". If building it throws,
                // the error is logged and an empty string is returned.
                String logFileName = "software";
                res.raw().setContentType("application/zip");
                res.raw().setHeader("Content-Disposition",
                        "attachment; filename=" + logFileName +"Log.exp");
                return logHelperService.getLogZip();
            } catch (Exception e1) {
                LogManager.logError("Error in download zip ",e1);
            }
            return "";
        });
    }
}
