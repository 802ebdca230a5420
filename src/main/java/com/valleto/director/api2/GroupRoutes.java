/*
 * Registers group endpoints under three Spark path prefixes: listing icons and streaming one icon
 * or a coloured variant as a PNG attachment, listing group names, and listing, saving and deleting
 * groups through the group service.
 */
package com.valleto.director.api2;

import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.rest.RestGroup;
import com.valleto.common.util.Utils;

import javax.servlet.http.HttpServletResponse;

import static spark.Spark.delete;
import static spark.Spark.get;
import static spark.Spark.path;
import static spark.Spark.post;

public class GroupRoutes extends ApiBase{
    public GroupRoutes() {
        path("/api/v2/groupIcons", () -> {
            get("", (req, res) -> groupService.getIcons(), new JsonTransformer());
            get("/:fileName", (req, res) -> {
                String imageName = req.params(":fileName");
                // The icon bytes go straight to the servlet output stream, which is then flushed
                // and closed. The raw response is returned so Spark adds no body of its own. An
                // empty name or the text "null" produces an empty attachment.
                HttpServletResponse raw = res.raw();
                res.header("Content-Disposition", "attachment; filename=image.png");
                if(!Utils.checkNullEmpty(imageName) && !imageName.equals("null"))
                    raw.getOutputStream().write(groupService.fetchGroupIcon(imageName));
                raw.getOutputStream().flush();
                raw.getOutputStream().close();
                return raw;
            });
            get("/coloured/:fileName/:colour", (req, res) -> {
                String imageName = req.params(":fileName");
                String colour = req.params(":colour");
                // The coloured variant's name puts the colour between the first two dot-separated
                // parts, so "tv.png" with colour "red" becomes "tv_red.png".
                String[] image = imageName.split("\\.");
                String colouredIcon = image[0]+"_"+colour+"."+image[1];
                HttpServletResponse raw = res.raw();
                res.header("Content-Disposition", "attachment; filename=image.png");
                if(!Utils.checkNullEmpty(colouredIcon) && !colouredIcon.equals("null"))
                    raw.getOutputStream().write(groupService.fetchGroupIcon(colouredIcon));
                raw.getOutputStream().flush();
                raw.getOutputStream().close();
                return raw;
            });
        });

        path("/api/v2/groupNames", () -> {
            get("", (req, res) -> groupService.getGroupNames(req), new JsonTransformer());
        });

        path("/api/v2/groups", () -> {
            get("", (req, res) -> groupService.getGroups(req), new JsonTransformer());
            post("", (req, res) -> groupService.save(Utils.readJson(req.body(), RestGroup.class)), new JsonTransformer());
            // Deletes the group with the id from the path and returns the service result without a
            // JSON transformer.
            delete("/:groupId", (req, res) -> groupService.delete(req.params(":groupId")));
        });
    }
}
