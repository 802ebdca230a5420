package com.valleto.common.services;

import com.valleto.common.domains.User;
import com.valleto.common.rest.RestUser;
import com.valleto.common.util.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;

import spark.Request;

/**
 * Logs users in against the stored accounts. A session (the Spark session id) stays valid while it is
 * used at least every "inactiveSessionTimeout" minutes.
 */
public class CommonLoginService extends CommonAbstractService {

    /** Session id to [user id, last access in ms]. */
    private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();

    public RestUser login(String username, String password, Request req) {
        User user = findUser(username);
        if (user == null || password == null || !Utils.checkEquals(user.getPassword(), DigestUtils.sha256Hex(password))) {
            return null;
        }
        sessions.put(req.session(true).id(), new Object[] { user.getId(), System.currentTimeMillis() });
        return toRestUser(user);
    }

    public Object logout(Request req) {
        if (req.session(false) != null) {
            sessions.remove(req.session().id());
            req.session().invalidate();
        }
        return true;
    }

    /** True while the session belongs to a logged-in user who was active within the timeout. */
    public boolean checkCurrentSession(String sessionId) {
        Object[] session = sessionId == null ? null : sessions.get(sessionId);
        if (!isLive(sessionId, session)) {
            return false;
        }
        session[1] = System.currentTimeMillis();
        return true;
    }

    /** Drops the session once it has expired or its user is gone; does not count as activity. */
    private boolean isLive(String sessionId, Object[] session) {
        if (session == null) {
            return false;
        }
        long timeout = (long) (Utils.getDouble(commonServiceManager.getCommonConfigService().getStringValue("inactiveSessionTimeout")) * 60000);
        if (timeout > 0 && System.currentTimeMillis() - (Long) session[1] > timeout || findUserById((String) session[0]) == null) {
            sessions.remove(sessionId);
            return false;
        }
        return true;
    }

    public User getCurrentUser(Request req) {
        Object[] session = req.session(false) == null ? null : sessions.get(req.session().id());
        return session == null ? null : findUserById((String) session[0]);
    }

    /** Ids of the users with a live session. */
    public Set<String> getActiveUserIds() {
        Set<String> ids = new HashSet<>();
        sessions.forEach((id, session) -> {
            if (isLive(id, session)) {
                ids.add((String) session[0]);
            }
        });
        return ids;
    }

    public void removeSessionsOf(String userId) {
        sessions.values().removeIf(s -> Utils.checkEquals(s[0], userId));
    }

    protected User findUser(String username) {
        return commonServiceManager.getCommonDirectorDataService().getDirectorData().getUsers().stream()
                .filter(u -> Utils.checkEqualsIgnoreNullAndCase(u.getUsername(), username)).findFirst().orElse(null);
    }

    protected User findUserById(String id) {
        return commonServiceManager.getCommonDirectorDataService().getDirectorData().getUsers().stream()
                .filter(u -> Utils.checkEquals(u.getId(), id)).findFirst().orElse(null);
    }

    public static RestUser toRestUser(RestUser user) {
        RestUser rest = new RestUser();
        rest.setId(user.getId());
        rest.setUsername(user.getUsername());
        rest.setRole(user.getRole());
        return rest;
    }
}
