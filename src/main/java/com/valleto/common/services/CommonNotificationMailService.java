/*
 * Sends notification and test mails over SMTP with Jakarta Mail, taking the per-type on/off flags
 * and subject lines from the NotificationSetting in the director data and the SMTP account from
 * the config service. Every read goes back through the service manager, so a replaced setting
 * object is seen on the next call, and every change persists the whole director data through
 * saveData. processNotification builds subject and body on the caller's thread and hands only the
 * sending to the shared thread executor. testEmailSettings sends on the caller's thread so that
 * its failure can be returned. Both paths end in send, which builds a new mail Session for each
 * message.
 */
package com.valleto.common.services;

import com.valleto.common.domains.CommonDevice;
import com.valleto.common.domains.EmailSettings;
import com.valleto.common.domains.NotificationSetting;
import com.valleto.common.enums.NotificationType;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Notification mails over SMTP. The account is config "email_settings"; which types are sent, and
 * their subject lines, are stored in the director data.
 */
public class CommonNotificationMailService extends CommonAbstractService {

    /**
     * Looked up on every call rather than cached, so the object set by saveNotificationSettings is
     * the one used afterwards.
     */
    private NotificationSetting settings() {
        return commonServiceManager.getCommonDirectorDataService().getDirectorData().getNotificationSetting();
    }

    public boolean isNotificationEnabled(NotificationType type) {
        // The map is keyed by enum constant name, and Boolean.TRUE.equals makes a missing key or a
        // null value count as disabled.
        return Boolean.TRUE.equals(settings().getEnabled().get(type.name()));
    }

    public Object getEmailSettings() {
        Object value = commonServiceManager.getCommonConfigService().getValue("email_settings");
        // The config may hold a typed EmailSettings or a generic value such as the Map written by
        // saveEmailSettings, which is converted again on each read.
        return value instanceof EmailSettings ? value : Utils.convertValue(value, EmailSettings.class);
    }

    public Object saveEmailSettings(EmailSettings emailSettings) {
        // Stored as a Map, not as the object; the return value is re-read so the caller sees what
        // getEmailSettings will give later.
        commonServiceManager.getCommonConfigService().setValue("email_settings",
                Utils.convertValue(emailSettings, Map.class));
        return getEmailSettings();
    }

    public Object getNotificationSettings() {
        return settings();
    }

    public Object saveNotificationSettings(NotificationSetting notificationSetting) {
        // Subjects already stored overwrite those of the same type in the request, so a settings
        // save cannot change them; only saveSubjectLine does. The incoming setting must carry a
        // non-null subject map.
        notificationSetting.getSubjects().putAll(settings().getSubjects());
        commonServiceManager.getCommonDirectorDataService().getDirectorData().setNotificationSetting(notificationSetting);
        commonServiceManager.getCommonDirectorDataService().saveData();
        return notificationSetting;
    }

    /** Entries {"type": NotificationType name, "subject": text}. */
    public Object saveSubjectLine(List<Map<String, String>> subjects) {
        for (Map<String, String> entry : subjects) {
            // Keys are stored as given, without a check against NotificationType names; if a type
            // appears twice, the later entry wins.
            settings().getSubjects().put(entry.get("type"), entry.get("subject"));
        }
        commonServiceManager.getCommonDirectorDataService().saveData();
        return settings();
    }

    /** Sends a test mail with the given settings; answers {"success": true} or the error. */
    public Object testEmailSettings(EmailSettings emailSettings, String ip, String hostName) {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            // Any failure, including the "incomplete" check in send, lands in the catch below and
            // its message is returned under "error".
            send(emailSettings, "Test mail from " + hostName,
                    "This is a test mail from the controller " + hostName + " (" + ip + ").");
            result.put("success", true);
        }
        catch (Exception e) {
            LogManager.logError("Test mail failed", e);
            result.put("success", false);
            result.put("error", e.getMessage());
        }
        return result;
    }

    /** Sends the mail of an enabled notification type in the background. */
    public void processNotification(NotificationType type, String eventName, CommonDevice device, String message,
            String ip, String hostName) {
        // A disabled type returns before the body is built or a thread is used.
        if (!isNotificationEnabled(type)) {
            return;
        }
        String subject = settings().getSubjects().get(type.name());
        if (Utils.checkNullEmpty(subject)) {
            // With no stored subject, type INVALID_SECURITY_KEY on host "ctrl1" gives "INVALID
            // SECURITY KEY - ctrl1".
            subject = type.name().replace('_', ' ') + " - " + hostName;
        }
        // The body is the message, a blank line, then optional Event and Device lines, then
        // Controller and Time lines; a null message leaves only the blank line at the top.
        StringBuilder body = new StringBuilder(message == null ? "" : message).append("\n\n");
        if (eventName != null) {
            body.append("Event: ").append(eventName).append('\n');
        }
        if (device != null) {
            body.append("Device: ").append(device.getName()).append(" (").append(device.getMacAddress()).append(")\n");
        }
        body.append("Controller: ").append(hostName).append(" (").append(ip).append(")\n").append("Time: ")
                .append(new Date()).append('\n');
        // subject may be reassigned above, so the lambda needs this effectively final copy.
        String finalSubject = subject;
        // Read before queuing, so the mail uses the account configured when the event happened.
        EmailSettings emailSettings = (EmailSettings) getEmailSettings();
        // Failures in the background are only logged; the caller of processNotification never
        // learns of them.
        commonServiceManager.getThreadExecutor().execute(() -> {
            try {
                send(emailSettings, finalSubject, body.toString());
            }
            catch (Exception e) {
                LogManager.logError("Error sending " + type + " mail", e);
            }
        });
    }

    protected void send(EmailSettings s, String subject, String text) throws MessagingException {
        // A null settings object, an empty host or no recipients stops the mail before any
        // connection is made.
        if (s == null || Utils.checkNullEmpty(s.getHost()) || Utils.checkNullEmpty(s.getRecipients())) {
            throw new MessagingException("Email settings incomplete");
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", s.getHost());
        props.put("mail.smtp.port", String.valueOf(s.getPort()));
        // Connect and read timeouts of 10 seconds, so an unreachable server cannot hold an
        // executor thread indefinitely.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        props.put("mail.smtp.ssl.enable", String.valueOf(s.isSsl()));
        props.put("mail.smtp.starttls.enable", String.valueOf(s.isStartTls()));
        // SMTP authentication is switched on only when a username is set; the Authenticator then
        // supplies that username and the password.
        boolean auth = !Utils.checkNullEmpty(s.getUsername());
        props.put("mail.smtp.auth", String.valueOf(auth));
        Session session = Session.getInstance(props, auth ? new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(s.getUsername(), s.getPassword());
            }
        } : null);
        MimeMessage mail = new MimeMessage(session);
        // The From address falls back to the username when no sender is set.
        mail.setFrom(new InternetAddress(Utils.checkNullEmpty(s.getSender()) ? s.getUsername() : s.getSender()));
        for (String to : s.getRecipients()) {
            mail.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        }
        mail.setSubject(subject);
        mail.setText(text);
        mail.setSentDate(new Date());
        // Connects, sends to every recipient and closes; a rejected address or a server error
        // comes back as MessagingException.
        Transport.send(mail);
    }
}
