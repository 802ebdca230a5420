/*
 * Registers user endpoints under /api/v2/users for listing all, current and active users, saving a
 * user, resetting a password and deleting a user, all delegated to the user service.
 */
package com.valleto.director.api2;

import com.valleto.common.domains.User;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.rest.RestUser;
import com.valleto.common.util.Utils;

import static spark.Spark.delete;
import static spark.Spark.get;
import static spark.Spark.path;
import static spark.Spark.post;

public class UserRoutes extends ApiBase{
    public UserRoutes() {
        path("/api/v2/users", () -> {
            get("", (req, res) -> userService.getAllUsers(), new JsonTransformer());
            get("/current", (req, res) -> userService.getCurrentUser(req), new JsonTransformer());
            post("", (req, res) -> userService.updateUser(Utils.readJson(req.body(), RestUser.class)), new JsonTransformer());
            // The whole request and its raw body are passed on, so the service reads the new
            // password data and the caller from them.
            post("/resetPassword", (req, res) -> userService.updatePassword(req, req.body()));
            delete("/:userId", (req, res) -> {
                // The caller comes from the login service's view of this request and is compared
                // by id with the path parameter. A match throws AppException("invalidRequest")
                // before any deletion.
                User user = director.getLoginService().getCurrentUser(req);
                // a user may not delete their own account
                if (Utils.checkEquals(user.getId(),req.params(":userId"))) {
                    throw new AppException("invalidRequest");
                }
                return userService.deleteUser(req.params(":userId"));
            });
            get("/active", (req, res) -> userService.getActiveUsers(), new JsonTransformer());
        });

    }
}
