/*
 * Generates, stores and checks the HTTP and TCP keys kept in the SecurityKey object of the
 * director data, and keeps the "tcpSecured" flag in the config service. Each key setter saves the
 * whole director data at once. A failed check can send an INVALID_SECURITY_KEY mail through the
 * notification mail service, but only when a host name is passed and that type is enabled.
 * Subclasses supply the one-argument check methods.
 */
package com.valleto.common.services;

import com.valleto.common.domains.SecurityKey;
import com.valleto.common.enums.NotificationType;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.Utils;

import java.security.SecureRandom;

/**
 * Keys for the HTTP command API and for the TCP console. A console line carries its key as a token
 * "key:&lt;key&gt;", which is required while "tcpSecured" is on and removed before the line is routed.
 */
public abstract class CommonSecurityKeyService extends CommonAbstractService {

    /**
     * The alphabet leaves out I, O, l, 0 and 1, leaving 57 characters.
     */
    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public abstract boolean isValidSecurityKey(String key);

    public abstract String validateTCPKey(String command);

    private SecurityKey keys() {
        return commonServiceManager.getCommonDirectorDataService().getDirectorData().getSecurityKey();
    }

    /**
     * 16 characters, each drawn independently with SecureRandom, so there are 57^16 possible keys.
     */
    private String newKey() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return sb.toString();
    }

    public Object getSecurityKey(boolean generateNew) {
        // A key is created the first time one is read, so the getter never answers an empty key;
        // generateNew replaces the old key, which then stops matching.
        if (generateNew || Utils.checkNullEmpty(keys().getHttpSecurityKey())) {
            saveSecurityKey(newKey());
        }
        return keys().getHttpSecurityKey();
    }

    public Object getTcpSecurityKey(boolean generateNew) {
        if (generateNew || Utils.checkNullEmpty(keys().getTcpSecurityKey())) {
            saveTcpSecurityKey(newKey());
        }
        return keys().getTcpSecurityKey();
    }

    public Object saveSecurityKey(String key) {
        keys().setHttpSecurityKey(key);
        commonServiceManager.getCommonDirectorDataService().saveData();
        return key;
    }

    public Object saveTcpSecurityKey(String key) {
        keys().setTcpSecurityKey(key);
        commonServiceManager.getCommonDirectorDataService().saveData();
        return key;
    }

    public Object setTcpSecured(boolean tcpSecured) {
        // validateTCPKey reads this flag on every call, so the change applies to the next console
        // line.
        commonServiceManager.getCommonConfigService().setValue("tcpSecured", tcpSecured);
        return tcpSecured;
    }

    public boolean isValidSecurityKey(String key, String selfIp, String hostName) {
        String stored = keys().getHttpSecurityKey();
        // An empty stored key never matches, not even an empty key from the request.
        boolean valid = !Utils.checkNullEmpty(stored) && Utils.checkEquals(stored, key);
        if (!valid) {
            notifyInvalidKey("HTTP", selfIp, hostName);
        }
        return valid;
    }

    /**
     * Returns the command without its "key:" token. While "tcpSecured" is on, a missing or wrong key
     * throws DataException with the reply; hostName is given when that should also be mailed.
     */
    public String validateTCPKey(String command, String selfIp, String hostName) {
        if (command == null) {
            return null;
        }
        String key = null;
        StringBuilder rest = new StringBuilder();
        // Splits on single spaces; the first token starting with "key:" in any case is the key and
        // the rest are rejoined, e.g. "KEY:abc preset load x" gives key "abc" and "preset load x".
        for (String token : command.split(" ")) {
            if (token.toLowerCase().startsWith("key:") && key == null) {
                key = token.substring(4);
            }
            else {
                rest.append(rest.length() > 0 ? " " : "").append(token);
            }
        }
        if (commonServiceManager.getCommonConfigService().getBooleanValue("tcpSecured")) {
            String stored = keys().getTcpSecurityKey();
            if (key == null || Utils.checkNullEmpty(stored) || !Utils.checkEquals(stored, key)) {
                if (hostName != null) {
                    notifyInvalidKey("TCP", selfIp, hostName);
                }
                // The reply text comes from the language service: "securityKeyMissing" when no key
                // token was sent, "invalidSecurityKey" when the key is wrong or none is stored.
                throw new DataException(commonServiceManager.getCommonLanguageService()
                        .getApiString(key == null ? "securityKeyMissing" : "invalidSecurityKey"));
            }
        }
        // Without a key token the command comes back exactly as received.
        return key == null ? command : rest.toString();
    }

    private void notifyInvalidKey(String channel, String selfIp, String hostName) {
        CommonNotificationMailService mail = commonServiceManager.getCommonNotificationMailService();
        // Mail is sent only with a host name and the type enabled; the message is the translated
        // template with the channel name filled in.
        if (hostName != null && mail.isNotificationEnabled(NotificationType.INVALID_SECURITY_KEY)) {
            String message = String.format(commonServiceManager.getCommonLanguageService()
                    .getString("An invalid %s security key was used."), channel);
            mail.processNotification(NotificationType.INVALID_SECURITY_KEY, null, null, message, selfIp, hostName);
        }
    }
}
