package com.valleto.director.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valleto.director.TestServer;
import com.valleto.director.domains.Device;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.DisplayStatus;
import com.valleto.director.services.DirectorServiceManager;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class NotificationMailTest {

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(3025, "127.0.0.1", "smtp"));

    private static final String SETTINGS = "{\"host\":\"127.0.0.1\",\"port\":3025,\"sender\":\"director@test.local\",\"recipients\":[\"ops@test.local\"]}";
    private static String host;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        host = DirectorServiceManager.getInstance().getNetworkService().getHostName();
        // The reply echoes the saved settings, so port 3025 in it shows they were stored.
        assertTrue(TestServer.post("/api/v2/notification/emailSettings", SETTINGS).body().contains("\"port\":3025"));
    }

    @AfterAll
    static void disableAll() throws Exception {
        TestServer.post("/api/v2/notification/notificationSettings", "{\"enabled\":{}}");
        for (String mac : new String[] { "BB0000000001", "BB0000000002", "BB0000000003" }) {
            DirectorServiceManager.getInstance().getDataService().removeDevice(mac);
        }
    }

    /** Waits for count mails and answers subject → body. */
    private static Map<String, String> received(int count) throws Exception {
        // Waits up to 10 s for count mails, then 300 ms more so that a late extra mail is caught
        // by the size check.
        assertTrue(smtp.waitForIncomingEmail(10000, count));
        Thread.sleep(300);
        // Keyed by subject in a TreeMap. Two mails with the same subject collapse into one entry
        // and fail the size check.
        Map<String, String> mails = new TreeMap<>();
        for (MimeMessage m : smtp.getReceivedMessages()) {
            assertEquals("ops@test.local", m.getAllRecipients()[0].toString());
            // CRLF becomes LF so the bodies can be compared with \n.
            mails.put(m.getSubject(), GreenMailUtil.getBody(m).replace("\r\n", "\n"));
        }
        assertEquals(count, mails.size(), mails.toString());
        return mails;
    }

    private static Device device(String name, String mac, boolean encoder, DisplayStatus display) {
        Device d = ReportsTest.device(name, mac, encoder, "mail");
        // The display status is set before the first generateNotifications run, which sees it as
        // the starting state.
        d.setDisplayStatus(display);
        return d;
    }

    private static void failLogin() throws Exception {
        // A fresh cookie jar, so the three wrong logins for bob do not touch the admin session.
        HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        for (int i = 0; i < 3; i++) {
            client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.PORT + "/api/v2/login"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"bob\",\"password\":\"x\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
        }
    }

    @Test
    void testMailArrives() throws Exception {
        // The test route takes the settings from the request body.
        assertEquals("{\"success\":true}", TestServer.post("/api/v2/notification/testMail", SETTINGS).body());
        Map<String, String> mails = received(1);
        assertTrue(mails.get("Test mail from " + host).startsWith("This is a test mail from the controller " + host), mails.toString());
    }

    @Test
    void wrongSmtpSettingIsReported() throws Exception {
        // Port 1 makes the connection fail, and the reply carries the connect error text.
        String reply = TestServer.post("/api/v2/notification/testMail", SETTINGS.replace("3025", "1")).body();
        assertTrue(reply.startsWith("{\"success\":false,\"error\":\"Couldn't connect to host, port: 127.0.0.1, 1;"), reply);
        // With only the host given, the settings are reported as incomplete.
        assertEquals("{\"success\":false,\"error\":\"Email settings incomplete\"}",
                TestServer.post("/api/v2/notification/testMail", "{\"host\":\"127.0.0.1\"}").body());
    }

    @Test
    void enabledNotificationsAreMailed() throws Exception {
        // Seven types are enabled. LOGIN_FAILURE gets its own subject, which replaces the default
        // "TYPE - host" form.
        TestServer.post("/api/v2/notification/notificationSettings", "{\"enabled\":{\"LOGIN_FAILURE\":true,\"DEVICE_DISCONNECTED\":true,"
                + "\"DISPLAY_LOSS\":true,\"VIDEO_LOSS\":true,\"PRESET_EXECUTE\":true,\"PRESET_ERROR\":true,\"INVALID_SECURITY_KEY\":true}}");
        TestServer.post("/api/v2/notification/subjectlineSettings", "[{\"type\":\"LOGIN_FAILURE\",\"subject\":\"Login alarm\"}]");
        assertTrue(TestServer.get("/api/v2/notification/notificationSettings").body().contains("\"subjects\":{\"LOGIN_FAILURE\":\"Login alarm\"}"));
        Device enc = device("mailEnc", "BB0000000001", true, DisplayStatus.SOURCE_AVAILABLE);
        Device dec = device("mailDec", "BB0000000002", false, DisplayStatus.MONITOR_CONNECTED);
        Device gone = device("mailGone", "BB0000000003", false, DisplayStatus.CONNECTED);
        // Runs once with good statuses and again after the changes, when enc has lost video, dec
        // has lost display and gone is disconnected.
        DirectorServiceManager.getInstance().getNotificationService().generateNotifications();
        enc.setDisplayStatus(DisplayStatus.CONNECTED);
        dec.setDisplayStatus(DisplayStatus.CONNECTED);
        gone.setStatus(DeviceStatus.DISCONNECTED);
        gone.setDisplayStatus(DisplayStatus.DISCONNECTED);
        DirectorServiceManager.getInstance().getNotificationService().generateNotifications();
        failLogin();
        // An inline command run gives PRESET_EXECUTE, a missing preset gives PRESET_ERROR with
        // presetNotFound, and the wrong key on the command route gives INVALID_SECURITY_KEY.
        TestServer.post("/api/v2/preset/execute", "{\"name\":\"mailPreset\",\"command\":\"status\",\"section\":\"preset\"}");
        TestServer.post("/api/v2/preset/execute", "{\"name\":\"noSuchPreset\"}");
        TestServer.get("/api/command/status/wrongKey");

        // Seven subjects, one for each enabled type.
        Map<String, String> mails = received(7);
        assertTrue(mails.get("Login alarm").startsWith("User login unsuccessful for: bob\n"), mails.toString());
        assertTrue(mails.get("DEVICE DISCONNECTED - " + host).contains("Endpoint mailGone is disconnected from the network.\n\nDevice: mailGone (BB0000000003)"), mails.toString());
        assertTrue(mails.get("DISPLAY LOSS - " + host).startsWith("Endpoint mailDec has lost display."), mails.toString());
        assertTrue(mails.get("VIDEO LOSS - " + host).startsWith("Endpoint mailEnc has lost video."), mails.toString());
        assertTrue(mails.get("PRESET EXECUTE - " + host).contains("Preset mailPreset has been executed.\n\nEvent: mailPreset"), mails.toString());
        assertTrue(mails.get("PRESET ERROR - " + host).startsWith("Preset noSuchPreset has returned with the following error: presetNotFound"), mails.toString());
        assertTrue(mails.get("INVALID SECURITY KEY - " + host).startsWith("An invalid HTTP security key was used."), mails.toString());
    }

    @Test
    void disabledNotificationSendsNothing() throws Exception {
        // Only PRESET_ERROR is on, so the failed logins send nothing and exactly one mail arrives.
        TestServer.post("/api/v2/notification/notificationSettings", "{\"enabled\":{\"LOGIN_FAILURE\":false,\"PRESET_ERROR\":true}}");
        failLogin();
        TestServer.post("/api/v2/preset/execute", "{\"name\":\"noSuchPreset\"}");
        assertEquals(Set.of("PRESET ERROR - " + host), received(1).keySet());
    }
}
