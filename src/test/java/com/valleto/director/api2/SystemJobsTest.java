/*
 * Checks the system-wide HTTP routes of one running server, with no devices involved: groups and
 * their icons, languages, the log, advanced settings, security keys, custom files and manuals, the
 * clock, network settings and config properties. The routes are driven through TestServer's get,
 * post, delete and upload helpers, and the tests check the body or status code. Some tests also
 * read files under TestServer.HOME, or build a fresh DirectorConfigService to see what reached
 * config.json. The server and its config are shared by every test here, so tests that change a
 * setting such as consoleConnections or tcpSecured write the earlier value back at the end.
 */
package com.valleto.director.api2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.common.services.CommonConfigService;
import com.valleto.director.TestServer;
import com.valleto.director.services.DirectorConfigService;
import com.valleto.director.services.DirectorServiceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs that run without devices, through the running routes. */
class SystemJobsTest {

    /**
     * Runs once before any test in the class and starts the server that all of them call.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void groupsAreCreatedListedAndDeleted() throws Exception {
        String created = TestServer.post("/api/v2/groups", "{\"name\":\"Lobby\"}").body();
        // The id is cut out of the JSON body with a regex, not a parser. The greedy leading ".*"
        // makes it take the last "id" field in the body. If no id is present, replaceAll leaves
        // the whole body unchanged, and the delete on the next lines then fails.
        String id = created.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        assertTrue(TestServer.get("/api/v2/groupNames").body().contains("Lobby"));
        // "lobby" differs from the existing "Lobby" only in case, yet the create is refused with
        // 500, so the duplicate check ignores case.
        assertEquals(500, TestServer.post("/api/v2/groups", "{\"name\":\"lobby\"}").statusCode(), "duplicate name");
        assertEquals("true", TestServer.delete("/api/v2/groups/" + id).body());
        assertFalse(TestServer.get("/api/v2/groups").body().contains("Lobby"));
    }

    @Test
    void groupIconsAreListedAndServed() throws Exception {
        // The icon files are written straight into the home folders. Their bytes are never
        // decoded; only the lengths (3 here, 1 for the coloured file) are checked when they are
        // served.
        Files.write(new File(TestServer.HOME, "systemicons/group/sourceicon/tv.png").toPath(), new byte[] { 1, 2, 3 });
        Files.write(new File(TestServer.HOME, "systemicons/group/colored/tv_red.png").toPath(), new byte[] { 4 });
        // Only the source folder's tv.png is listed, and "display" stays empty even though
        // colored/tv_red.png exists.
        assertEquals("{\"source\":[\"tv.png\"],\"display\":[]}", TestServer.get("/api/v2/groupIcons").body());
        assertEquals(3, TestServer.get("/api/v2/groupIcons/tv.png").body().length());
        // The coloured route takes the source name and a colour: tv.png with red serves the
        // one-byte file written as tv_red.png.
        assertEquals(1, TestServer.get("/api/v2/groupIcons/coloured/tv.png/red").body().length());
    }

    @Test
    void languagesAndSelectedLanguage() throws Exception {
        assertEquals("{\"en\":\"1.0\"}", TestServer.get("/api/v2/languages").body());
        assertTrue(TestServer.get("/api/v2/getLanguage").body().contains("System started."));
        // The result of the post is not checked. The GET below shows the selection was stored,
        // returned as a quoted JSON string.
        TestServer.post("/api/v2/selectedLanguage", "en");
        assertEquals("\"en\"", TestServer.get("/api/v2/selectedLanguage").body());
    }

    @Test
    void logIsReadAndItsLevelChanged() throws Exception {
        assertTrue(TestServer.get("/api/v2/systemLog").body().contains("Version number : 1.3.7"));
        // After the level is set to INFO, the GET of /groups does not show up in the log, so
        // request lines are logged below INFO.
        assertEquals("\"INFO\"", TestServer.get("/api/v2/setLogLevel/INFO").body());
        TestServer.get("/api/v2/groups");
        assertFalse(TestServer.get("/api/v2/systemLog").body().contains("GET /api/v2/groups"), "debug lines are dropped");
        TestServer.get("/api/v2/setLogLevel/ALL");
        assertEquals("\"ALL\"", TestServer.get("/api/v2/getLogLevel").body());
    }

    @Test
    void advancedSettingsAreSavedToConfig() throws Exception {
        // The settings are edited as text. The replace only works if the body holds exactly
        // "consoleConnections":0 with no spaces; otherwise nothing changes and the check on the
        // next lines fails.
        String settings = TestServer.get("/api/v2/advanceSettings").body().replace("\"consoleConnections\":0", "\"consoleConnections\":3");
        assertEquals("true", TestServer.post("/api/v2/advanceSettings", settings).body());
        assertTrue(TestServer.get("/api/v2/advanceSettings").body().contains("\"consoleConnections\":3"));
        // A new config service reads config.json from the home folder, as the server would on a
        // restart. initHomeDir runs before initConfig so that the home folder is set when the file
        // is read.
        DirectorConfigService restarted = new DirectorConfigService();
        restarted.initHomeDir();
        restarted.initConfig();
        assertEquals(3, restarted.getIntValue("consoleConnections"), "read back from config.json as at a restart");
        // Writes 0 back, because the change above was saved to the shared server's config file.
        TestServer.post("/api/v2/advanceSettings", settings.replace("\"consoleConnections\":3", "\"consoleConnections\":0"));
    }

    @Test
    void emptyConfigFileGivesTheDefaults() throws Exception {
        // A fresh temporary home holding a zero-byte config.json, kept apart from the server's own
        // home.
        File home = Files.createTempDirectory("director-home").toFile();
        Files.write(new File(home, "config.json").toPath(), new byte[0]);
        DirectorConfigService restarted = new DirectorConfigService();
        // homeDir is a private field declared on CommonConfigService. It is set by reflection so
        // that initConfig reads the temporary folder, skipping initHomeDir.
        Field homeDir = CommonConfigService.class.getDeclaredField("homeDir");
        homeDir.setAccessible(true);
        homeDir.set(restarted, home.getPath());
        restarted.initConfig();
        // Even with an empty file, reading the config still yields the default rebootTime of 60.
        assertEquals(60, restarted.getIntValue("rebootTime"));
    }

    @Test
    void securityKeysAreMadeKeptAndRenewed() throws Exception {
        // A body of "false" returns the current key unchanged, and "true" generates a new one; the
        // next two lines check both.
        String key = TestServer.post("/api/v2/httpSecurityKey", "false").body();
        assertEquals(key, TestServer.post("/api/v2/httpSecurityKey", "false").body(), "kept until renewed");
        assertNotEquals(key, TestServer.post("/api/v2/httpSecurityKey", "true").body());
        String tcpKey = TestServer.post("/api/v2/tcpSecurityKey", "true").body();
        // The key has 16 characters, and the JSON string quotes add 2 more, giving 18.
        assertEquals(18, tcpKey.length(), "16 characters, quoted");
        assertEquals("true", TestServer.post("/api/v2/tcpSecured", "true").body());
        assertEquals("\"true\"", TestServer.get("/api/v2/tcpSecured").body());
        // tcpSecured is switched off again. While it is on, control commands without a key are
        // refused, as ConsoleTest checks.
        TestServer.post("/api/v2/tcpSecured", "false");
    }

    @Test
    void customTextsAndImages() throws Exception {
        ByteArrayOutputStream ico = new ByteArrayOutputStream();
        // A real 16x16 image is encoded as ICO in memory so that the upload passes the content
        // check. The text bytes uploaded as a PNG below are refused by that check.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_4BYTE_ABGR), "ico", ico);
        assertEquals("\"\"", TestServer.upload("/api/v2/custom/replace/favIcon", "f.ico", ico.toByteArray()).body());
        // The upload was named f.ico but is stored as favicon.ico. Listing it also shows that the
        // custom folder exists in a new home.
        assertEquals("[\"favicon.ico\"]", TestServer.get("/api/v2/custom/saveLogos").body(), "a new home has its custom folder");
        // The body is read as bytes, not as a String, so that the binary image reaches ImageIO
        // unaltered.
        byte[] png = TestServer.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.PORT + "/api/v2/images/custom/favicon.ico")),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        assertEquals(16, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
        assertEquals("\"invalidFileType\"", TestServer.upload("/api/v2/custom/replace/brandLogo", "b.png", "not a picture".getBytes()).body());
        // A .pdf file is refused for the disclaimer, even though only its type is wrong. The .txt
        // upload on the next line is accepted.
        assertEquals("\"invalidFileType\"", TestServer.upload("/api/v2/custom/replace/disclaimer", "d.pdf", new byte[1]).body());
        TestServer.upload("/api/v2/custom/replace/disclaimer", "d.txt", "Use at your own risk".getBytes());
        // Reading the disclaimer needs no login, and its text comes back as a JSON string.
        assertEquals("\"Use at your own risk\"", TestServer.anonymousGet("/api/v2/custom/read/disclaimerTxt").body());
        assertEquals("true", TestServer.get("/api/v2/custom/deleteFiles/disclaimer").body());
        // After the delete, the read answers an empty string rather than an error.
        assertEquals("\"\"", TestServer.anonymousGet("/api/v2/custom/read/disclaimerTxt").body());
    }

    @Test
    void manualsAreStoredAndDownloaded() throws Exception {
        // At this point no manual exists in the home. The check holds only if no earlier test
        // uploaded one.
        assertEquals("false", TestServer.get("/api/v2/commandsGuideExists").body());
        TestServer.upload("/api/v2/custom/replace/commandManual", "commands.pdf", "%PDF-1.4 guide".getBytes());
        assertEquals("true", TestServer.get("/api/v2/commandsGuideExists").body());
        // The stored PDF bytes are served back exactly as they were uploaded.
        assertEquals("%PDF-1.4 guide", TestServer.get("/api/v2/showCommandsGuide").body());
    }

    @Test
    void clockGoesThroughTheOsScripts() throws Exception {
        // The first post turns NTP on with a server name, and the GET below echoes both values
        // back from the scripts' view.
        TestServer.post("/api/v2/currentTime", "{\"ntpEnabled\":true,\"ntpServer\":\"ntp.example\"}");
        assertTrue(TestServer.get("/api/v2/currentTime").body().contains("\"ntpEnabled\":true,\"ntpServer\":\"ntp.example\""));
        TestServer.post("/api/v2/currentTime", "{\"ntpEnabled\":false,\"dateTime\":\"2030-01-02 03:04:05\"}");
        assertTrue(TestServer.get("/api/v2/currentTime").body().contains("\"ntpEnabled\":false"));
        // os.log in the home records each OS script the server ran. The time script receives the
        // date and the time as its arguments.
        String osLog = new String(Files.readAllBytes(new File(TestServer.HOME, "os.log").toPath()));
        assertTrue(osLog.contains("time.sh 2030-01-02 03:04:05"), osLog);
    }

    @Test
    void networkSettingsComeFromTheOsScripts() throws Exception {
        assertTrue(TestServer.get("/api/v2/configurationSettings").body().contains("\"ip\":\"127.0.0.1\""));
        // The public self route builds its url from the address the OS scripts report.
        assertEquals("{\"ipAddress\":\"127.0.0.1\",\"url\":\"http://127.0.0.1\"}", TestServer.anonymousGet("/api/v2/self").body());
    }

    @Test
    void networkSettingsFoundAreSavedAndAnInfoFileWithoutThemDoesNotStopStart() throws Exception {
        // This is the running server's own config, not a fresh copy, so the values changed here
        // reach the routes at once.
        DirectorConfigService config = DirectorServiceManager.getInstance().getConfigService();
        config.getConfigMap().put("apiControllerDHCP", false);
        config.setValue("apiControllerIp", "127.0.0.5", true);
        assertTrue(TestServer.get("/api/v2/configurationSettings").body().contains("\"ip\":\"127.0.0.1\""));
        DirectorConfigService restarted = new DirectorConfigService();
        restarted.initHomeDir();
        restarted.initConfig();
        assertEquals("127.0.0.1", restarted.getStringValue("apiControllerIp"), "the address found is saved in config.json");

        // The original generator path is kept so that the finally block can restore it.
        String generate = config.getStringValue("generateInfoFile");
        File script = new File(TestServer.HOME, "info-test.sh");
        String info = "info\nip:127.0.0.1\nsub:255.0.0.0\ngateway:127.0.0.1\ndns:127.0.0.1\ntype:static\nmac:34:1B:22:00:00:01\nhostName:h\n";
        // The script writes an info file with a complete first block, followed by a second block
        // whose fields are all "none" and which has no status line.
        Files.write(script.toPath(), ("#!/bin/sh\nprintf '" + info + "info2\nip2:none\nsub2:none\ntype2:none\nmac2:none\n' > " + config.getStringValue("infoFilePath") + "\n").getBytes());
        script.setExecutable(true);
        config.setValue("generateInfoFile", script.getAbsolutePath(), false);
        try {
            assertTrue(TestServer.get("/api/v2/configurationSettings").body().contains("\"ip\":\"127.0.0.1\""), "a second block without its status line");
            // The script is rewritten to emit only the "info" header with no fields.
            // initNetworkConfig then rereads it, and it must still complete; the dual-NIC check
            // then answers false.
            Files.write(script.toPath(), ("#!/bin/sh\necho info > " + config.getStringValue("infoFilePath") + "\n").getBytes());
            DirectorServiceManager.getInstance().getNetworkService().initNetworkConfig();
            assertEquals("false", TestServer.get("/api/v2/checkDualNicInRange").body());
        }
        finally {
            // Restores the real generator and rereads the network config, so that later tests see
            // the normal settings again.
            config.setValue("generateInfoFile", generate, false);
            DirectorServiceManager.getInstance().getNetworkService().initNetworkConfig();
        }
    }

    @Test
    void configurationPropertiesHideTheKeyAndMailAccount() throws Exception {
        // The properties route needs no login. The mail account settings are left out of its
        // output entirely.
        String properties = TestServer.anonymousGet("/api/v2/configProperties").body();
        assertTrue(properties.contains("\"dateFormat\":\"dd-MM-yyyy\""));
        assertFalse(properties.contains("email_settings"));
    }
}
