package com.valleto.director.updates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;
import com.valleto.director.domains.Device;
import com.valleto.director.services.DirectorServiceManager;
import com.valleto.director.services.UpdateManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Endpoint firmware and controller software updates against the update-server stand-in. */
class UpdatesTest {

    static final DirectorServiceManager SM = DirectorServiceManager.getInstance();
    static final File SERVED = new File("target/update-server-files"), UPDATE = new File(TestServer.HOME, "update");
    static Process server;

    @BeforeAll
    static void startStandIn() throws Exception {
        TestServer.start();
        FileUtils.deleteDirectory(SERVED);
        SERVED.mkdirs();
        server = new ProcessBuilder("python3", "stubs/update-server/server.py", "0", SERVED.getPath())
                .redirectError(new File("target/update-server.log")).start();
        String base = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        SM.getConfigService().setValue("updateServerUrl", base, false);
        SM.getConfigService().setValue("firmwareServerUrl", base, false);
    }

    @AfterAll
    static void stopStandIn() {
        server.destroy();
    }

    @BeforeEach
    void emptyFolders() throws Exception {
        FileUtils.cleanDirectory(SERVED);
        FileUtils.cleanDirectory(UPDATE);
    }

    @Test
    void firmwareIsDownloadedFromTheServerAndUnpacked() throws Exception {
        Files.write(new File(SERVED, "IPE5000_1_0_1.zip").toPath(), zip("fw.bin", new byte[150000]));
        addDevice("AA:BB:CC:00:00:01", "IPE5000");
        try {
            String versions = TestServer.get("/api/v2/firmware/currentVersion").body();
            assertTrue(versions.contains("\"ftpVersion\":\"1.0.1\"") && versions.contains("\"licenseError\":true"), versions);
            HttpResponse<String> r = TestServer.post("/api/v2/firmware/download/IPE5000?version=1.0.1", "");
            assertTrue(r.body().contains("\"localVersion\":\"1.0.1\""), r.body());
            assertEquals(150000, new File(UPDATE, "IPE5000_1_0_1.bin").length());
            assertFalse(new File(UPDATE, "IPE5000_1_0_1.zip").exists());
        } finally {
            SM.getDataService().removeDevice("AA:BB:CC:00:00:01");
        }
    }

    @Test
    void importedFirmwareServesOnlyItsOwnModel() throws Exception {
        addDevice("AA:BB:CC:00:00:02", "IPD5000");
        try {
            HttpResponse<String> r = upload("/api/v2/firmware/importUpdate/DECODER", "IPE5000_1_0_2.zip", zip("fw.bin", new byte[150000]));
            assertEquals("true", r.body());
            assertTrue(new File(UPDATE, "IPE5000_1_0_2.bin").exists());
            String versions = TestServer.get("/api/v2/firmware/currentVersion").body();
            assertTrue(versions.contains("\"deviceType\":\"IPD5000\"") && versions.contains("\"localVersion\":null"), versions);
            assertEquals("true", TestServer.post("/api/v2/firmware/update", "[\"AA:BB:CC:00:00:02\"]").body());
            String status = TestServer.get("/api/v2/firmware/updateStatus").body();
            assertTrue(status.contains("\"error\":true") && status.contains("Local firmware version not found"), status);
            r = TestServer.post("/api/v2/firmware/update", "[" + "\"x\",".repeat(50) + "\"x\"]");
            assertEquals(500, r.statusCode());
            assertEquals("firmwareUpdateMaxCountExceedError", r.body());
        } finally {
            SM.getDataService().removeDevice("AA:BB:CC:00:00:02");
        }
    }

    @Test
    void softwareUpdateIsRefusedByTheServerAndAppliesFromBehindThatCheck() throws Exception {
        Files.write(new File(SERVED, "thunder_director_1_3_8.zip").toPath(), zip("update-applied.txt", "1.3.8".getBytes()));
        assertEquals("\"error:Update not allowed\"", TestServer.get("/api/v2/checkForUpdates/software").body());
        UpdateManager updates = SM.getDirectorUpdateService();
        assertEquals(true, updates.checkServerUpdate("software").get("updateAvailable"));
        long reboots = reboots();
        assertTrue(updates.downloadUpdate("software"));
        assertApplied("1.3.8", reboots);
    }

    @Test
    void localSoftwareUpdateIsFoundAndApplied() throws Exception {
        Files.write(new File(UPDATE, "thunder_director_1_4_0.zip").toPath(), zip("update-applied.txt", "1.4.0".getBytes()));
        String check = TestServer.get("/api/v2/checkForUpdates/software").body();
        assertTrue(check.contains("\"updateAvailable\":true") && check.contains("\"software\":\"local\""), check);
        long reboots = reboots();
        assertEquals("true", TestServer.get("/api/v2/downloadLocalDeviceUpdate/software").body());
        assertApplied("1.4.0", reboots);
    }

    @Test
    void updateThatFailsMidwayIsReportedAndNotRebooted() throws Exception {
        // the second entry cannot be written: the home already holds a folder by that name
        Files.write(new File(UPDATE, "thunder_director_1_4_1.zip").toPath(), zip("update-applied.txt", "1.4.1".getBytes(), "data", new byte[10]));
        long reboots = reboots();
        assertTrue(TestServer.get("/api/v2/checkForUpdates/software").body().contains("local"));
        assertEquals("false", TestServer.get("/api/v2/downloadLocalDeviceUpdate/software").body());
        assertFalse(new File(UPDATE, "thunder_director_1_4_1.zip").exists());
        new File(TestServer.HOME, "update-applied.txt").delete();
        Thread.sleep(500);
        assertEquals(reboots, reboots());
    }

    /** The update's file is in the home, its zip is gone and the OS stand-in was asked to reboot. */
    static void assertApplied(String version, long rebootsBefore) throws Exception {
        File applied = new File(TestServer.HOME, "update-applied.txt");
        assertEquals(version, FileUtils.readFileToString(applied, "UTF-8"));
        applied.delete();
        assertEquals(0, UPDATE.list().length);
        for (int i = 0; i < 50 && reboots() == rebootsBefore; i++) {
            Thread.sleep(100);
        }
        assertEquals(rebootsBefore + 1, reboots());
    }

    /** Reboots the OS stand-in has logged so far. */
    static long reboots() throws Exception {
        File log = new File(TestServer.HOME, "os.log");
        return log.exists() ? FileUtils.readLines(log, "UTF-8").stream().filter(l -> l.contains("reboot.sh")).count() : 0;
    }

    static void addDevice(String mac, String model) {
        Device device = new Device();
        device.setMacAddress(mac);
        device.setName(model + "-test");
        device.setModel(model);
        device.setIpAddress("127.0.0.1");
        SM.getDataService().addDevice(device);
    }

    /** A zip of name/content pairs. */
    static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    /** Posts a file as the multipart field "file", as the web UI does. */
    static HttpResponse<String> upload(String path, String fileName, byte[] content) throws Exception {
        String head = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(head.getBytes());
        body.write(content);
        body.write("\r\n--b--\r\n".getBytes());
        return TestServer.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.PORT + path))
                .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())),
                HttpResponse.BodyHandlers.ofString());
    }
}
