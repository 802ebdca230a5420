/*
 * Registers one endpoint that returns the video wall configuration as JSON.
 */
package com.valleto.director.api2;

import com.valleto.common.helpers.JsonTransformer;

import static spark.Spark.get;

public class VideoWallRoutes extends ApiBase{
    public VideoWallRoutes() {
        get("/api/v2/videoWall/config",(req, res) -> videoWallService.getConfig(), new JsonTransformer());
    }
}
