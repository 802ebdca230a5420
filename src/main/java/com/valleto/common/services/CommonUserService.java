/*
 * Reads and changes the accounts in the director data's user list, mapping them to RestUser with
 * CommonLoginService.toRestUser. The login service supplies the current and the active users and
 * drops sessions when a user is deleted. Passwords are stored as SHA-256 hex digests of the plain
 * text, and the old password is checked by comparing digests. Every change saves the director
 * data; updateUser and deleteUser are synchronized on the service, while updatePassword is not.
 */
package com.valleto.common.services;

import com.valleto.common.domains.CommonDirectorData;
import com.valleto.common.domains.User;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.rest.RestUser;
import com.valleto.common.util.Utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

import spark.Request;

/**
 * Manages the user accounts.
 */
public class CommonUserService extends CommonAbstractService {

    private CommonDirectorData data() {
        return commonServiceManager.getCommonDirectorDataService().getDirectorData();
    }

    private CommonLoginService login() {
        return commonServiceManager.getCommonLoginService();
    }

    public Object getAllUsers() {
        // Every stored user is mapped, in stored order.
        return data().getUsers().stream().map(CommonLoginService::toRestUser).collect(Collectors.toList());
    }

    public Object getCurrentUser(Request req) {
        User user = login().getCurrentUser(req);
        return user == null ? null : CommonLoginService.toRestUser(user);
    }

    public Object getActiveUsers() {
        // Only users with an id in the login service's active set are returned, keeping the stored
        // order.
        Set<String> ids = login().getActiveUserIds();
        return data().getUsers().stream().filter(u -> ids.contains(u.getId())).map(CommonLoginService::toRestUser)
                .collect(Collectors.toList());
    }

    /** Creates the user when it has no id, else changes name, role and (if given) password. */
    public synchronized Object updateUser(RestUser restUser) throws AppException {
        if (restUser == null || Utils.checkNullEmpty(restUser.getUsername())) {
            throw new AppException("invalidRequest");
        }
        List<User> users = data().getUsers();
        // Names are compared ignoring case, skipping the user being edited: renaming "admin" to
        // "Admin" on the same id passes, but a new user "ADMIN" fails.
        boolean taken = users.stream().anyMatch(u -> Utils.checkEqualsIgnoreNullAndCase(u.getUsername(), restUser.getUsername())
                && !Utils.checkEquals(u.getId(), restUser.getId()));
        if (taken) {
            throw new AppException("duplicateUserName");
        }
        User user;
        // No id means a new user, which must come with a password.
        if (Utils.checkNullEmpty(restUser.getId())) {
            if (Utils.checkNullEmpty(restUser.getPassword())) {
                throw new AppException("invalidRequest");
            }
            user = new User();
            // The user is added to the list before its fields are set; everything is saved
            // together below.
            data().addUser(user);
        }
        else {
            // An id that matches no stored user is rejected as invalidRequest.
            user = users.stream().filter(u -> Utils.checkEquals(u.getId(), restUser.getId())).findFirst()
                    .orElseThrow(() -> new AppException("invalidRequest"));
        }
        user.setUsername(restUser.getUsername());
        user.setRole(restUser.getRole());
        // An empty password keeps the stored digest, so edits of name or role need no password.
        if (!Utils.checkNullEmpty(restUser.getPassword())) {
            user.setPassword(DigestUtils.sha256Hex(restUser.getPassword()));
        }
        commonServiceManager.getCommonDirectorDataService().saveData();
        return CommonLoginService.toRestUser(user);
    }

    /** Body {"oldPassword", "newPassword"}: the current user's password changes when the old one matches. */
    public String updatePassword(Request req, String body) {
        User user = login().getCurrentUser(req);
        Map map = Utils.readJson(body, Map.class);
        // "false" covers no logged-in user, an unreadable body, an empty new password and an old
        // password whose digest differs from the stored one.
        if (user == null || map == null || Utils.checkNullEmpty(map.get("newPassword"))
                || !Utils.checkEquals(user.getPassword(), DigestUtils.sha256Hex(Utils.getString(map.get("oldPassword"))))) {
            return "false";
        }
        user.setPassword(DigestUtils.sha256Hex(Utils.getString(map.get("newPassword"))));
        commonServiceManager.getCommonDirectorDataService().saveData();
        return "true";
    }

    public synchronized String deleteUser(String id) {
        // Removes from the stored list itself; sessions are dropped and data saved only when a
        // user was removed, and the answer is "true" or "false".
        boolean removed = data().getUsers().removeIf(u -> Utils.checkEquals(u.getId(), id));
        if (removed) {
            login().removeSessionsOf(id);
            commonServiceManager.getCommonDirectorDataService().saveData();
        }
        return String.valueOf(removed);
    }
}
