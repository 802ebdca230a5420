/*
 * Runs the program's update routes against two HTTP servers. One is a Python script started as a
 * child process, which lists the files in SERVED but refuses downloads. The other is an in-process
 * HttpServer that grants them and also answers under /failing with HTTP 500. Before each test both
 * file folders are emptied and the program's update and firmware server URLs point at the script;
 * tests that need a granted download switch them to the in-process server. Results are read from
 * the update folder, the routes' JSON and the reboot.sh lines in os.log. zip, upload, addDevice
 * and reboots are also used by the other update tests.
 */
package com.valleto.director.updates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valleto.director.TestServer;
import com.valleto.director.domains.Device;
import com.valleto.director.services.DirectorServiceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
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

/**
 * Endpoint firmware and controller software updates: blocked by the update-server stand-in, granted by
 * an entitled answer this test serves itself.
 */
class UpdatesTest {

    static final DirectorServiceManager SM = DirectorServiceManager.getInstance();
    /**
     * SERVED is what either server offers; UPDATE is the program's update folder under the test
     * home, where imported and downloaded packages land.
     */
    static final File SERVED = new File("target/update-server-files"), UPDATE = new File(TestServer.HOME, "update");
    static Process server;
    /**
     * Base URLs of the script server and of the in-process server.
     */
    static String standIn, granted;
    static HttpServer entitled;

    @BeforeAll
    static void startStandIn() throws Exception {
        TestServer.start();
        FileUtils.deleteDirectory(SERVED);
        SERVED.mkdirs();
        // Port 0 is passed to the script, which prints the port it bound as its first stdout line;
        // stderr goes to a log file.
        server = new ProcessBuilder("python3", "stubs/update-server/server.py", "0", SERVED.getPath())
                .redirectError(new File("target/update-server.log")).start();
        // readLine blocks until that line arrives.
        standIn = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Port 0 lets the OS choose a free port; the bound port is read back into granted.
        entitled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        entitled.createContext("/", UpdatesTest::entitledAnswer);
        // HttpServer picks the longest matching context, so paths under /failing get 500 with an
        // empty body, and all other paths go to entitledAnswer.
        entitled.createContext("/failing", exchange -> {
            exchange.sendResponseHeaders(500, 0);
            exchange.close();
        });
        entitled.start();
        granted = "http://127.0.0.1:" + entitled.getAddress().getPort();
    }

    @AfterAll
    static void stopStandIn() {
        server.destroy();
        entitled.stop(0);
    }

    @BeforeEach
    void emptyFolders() throws Exception {
        // Clearing both folders keeps one test's packages from being seen by the next, and
        // entitledAnswer relies on SERVED holding only the file a test wrote.
        FileUtils.cleanDirectory(SERVED);
        FileUtils.cleanDirectory(UPDATE);
        updatesFrom(standIn);
    }

    static void updatesFrom(String base) {
        SM.getConfigService().setValue("updateServerUrl", base, false);
        SM.getConfigService().setValue("firmwareServerUrl", base, false);
    }

    /** As an update server answers an entitled key: the one served file with status ALLOW, and that file. */
    static void entitledAnswer(HttpExchange exchange) throws IOException {
        // The first listed file; tests write exactly one before switching to this server, and an
        // empty SERVED makes this line throw.
        File file = SERVED.listFiles()[0];
        // A path under /files/ gets the file's bytes, and any other path gets the JSON. For
        // IPE5000_1_0_1.zip the regex turns the name into version 1.0.1, the url becomes granted +
        // /files/IPE5000_1_0_1.zip, and size is the file length.
        byte[] body = exchange.getRequestURI().getPath().startsWith("/files/") ? Files.readAllBytes(file.toPath())
                : String.format("{\"status\":\"ALLOW\",\"version\":\"%s\",\"url\":\"%s/files/%s\",\"size\":%d}",
                        file.getName().replaceAll(".*?(\\d+)_(\\d+)_(\\d+)\\.zip", "$1.$2.$3"), granted, file.getName(), file.length()).getBytes();
        // The length is exact, so the client reads the body without chunking.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Test
    void firmwareIsDownloadedFromTheServerAndUnpacked() throws Exception {
        Files.write(new File(SERVED, "IPE5000_1_0_1.zip").toPath(), zip("fw.bin", new byte[150000]));
        updatesFrom(granted);
        addDevice("AA:BB:CC:00:00:01", "IPE5000");
        try {
            String versions = TestServer.get("/api/v2/firmware/currentVersion").body();
            // The served 1.0.1 shows as the server version, and with this server there is no
            // licence error.
            assertTrue(versions.contains("\"ftpVersion\":\"1.0.1\"") && versions.contains("\"licenseError\":false"), versions);
            HttpResponse<String> r = TestServer.post("/api/v2/firmware/download/IPE5000?version=1.0.1", "");
            assertTrue(r.body().contains("\"localVersion\":\"1.0.1\""), r.body());
            // The fw.bin entry is stored under the package's name with .bin, all 150000 bytes, and
            // the zip is removed.
            assertEquals(150000, new File(UPDATE, "IPE5000_1_0_1.bin").length());
            assertFalse(new File(UPDATE, "IPE5000_1_0_1.zip").exists());
        } finally {
            // Removed in finally, so later tests and other classes see no leftover device.
            SM.getDataService().removeDevice("AA:BB:CC:00:00:01");
        }
    }

    @Test
    void importedFirmwareServesOnlyItsOwnModel() throws Exception {
        addDevice("AA:BB:CC:00:00:02", "IPD5000");
        try {
            // An IPE5000 package imported through the DECODER route is still stored as an IPE5000
            // file.
            HttpResponse<String> r = upload("/api/v2/firmware/importUpdate/DECODER", "IPE5000_1_0_2.zip", zip("fw.bin", new byte[150000]));
            assertEquals("true", r.body());
            assertTrue(new File(UPDATE, "IPE5000_1_0_2.bin").exists());
            assertFalse(TestServer.holdsOpen("IPE5000_1_0_2.zip"), "the archive is closed");
            String versions = TestServer.get("/api/v2/firmware/currentVersion").body();
            // The IPD5000 device has no local version, since the stored file belongs to another
            // model.
            assertTrue(versions.contains("\"deviceType\":\"IPD5000\"") && versions.contains("\"localVersion\":null"), versions);
            // The request is accepted; the failure shows in the update status instead.
            assertEquals("true", TestServer.post("/api/v2/firmware/update", "[\"AA:BB:CC:00:00:02\"]").body());
            String status = TestServer.get("/api/v2/firmware/updateStatus").body();
            assertTrue(status.contains("\"error\":true") && status.contains("Local firmware version not found"), status);
            // Fifty-one MACs are over the limit, which is refused with HTTP 500 and the reason
            // code as the body.
            r = TestServer.post("/api/v2/firmware/update", "[" + "\"x\",".repeat(50) + "\"x\"]");
            assertEquals(500, r.statusCode());
            assertEquals("firmwareUpdateMaxCountExceedError", r.body());
        } finally {
            SM.getDataService().removeDevice("AA:BB:CC:00:00:02");
        }
    }

    @Test
    void importingAnOlderFirmwareKeepsTheNewerOnes() throws Exception {
        // Imported in the order 1.0.9, 1.0.10, 1.0.8; 1.0.10 must still be present, though it
        // sorts before 1.0.9 as text.
        for (String version : new String[] { "1_0_9", "1_0_10", "1_0_8" }) {
            assertEquals("true", upload("/api/v2/firmware/importUpdate/ENCODER", "IPE5000_" + version + ".zip", zip("fw.bin", new byte[10])).body());
        }
        assertTrue(new File(UPDATE, "IPE5000_1_0_10.bin").exists());
    }

    @Test
    void missingFirmwareFileIsReportedAsFailed() throws Exception {
        addDevice("AA:BB:CC:00:00:04", "IPE5000");
        try {
            upload("/api/v2/firmware/importUpdate/ENCODER", "IPE5000_1_0_3.zip", zip("fw.bin", new byte[150000]));
            // The version read comes before the .bin is deleted, so the update that follows finds
            // the file missing.
            TestServer.get("/api/v2/firmware/currentVersion");
            new File(UPDATE, "IPE5000_1_0_3.bin").delete();
            assertEquals("true", TestServer.post("/api/v2/firmware/update", "[\"AA:BB:CC:00:00:04\"]").body());
            String status = TestServer.get("/api/v2/firmware/updateStatus").body();
            assertTrue(status.contains("\"error\":true") && status.contains("File not exists"), status);
        } finally {
            SM.getDataService().removeDevice("AA:BB:CC:00:00:04");
        }
    }

    @Test
    void serverErrorStillLeavesTheLocalUpdate() throws Exception {
        // A local package plus a server that answers 500: the check still offers the local update.
        Files.write(new File(UPDATE, "thunder_director_1_4_0.zip").toPath(), zip("update-applied.txt", "1.4.0".getBytes()));
        updatesFrom(granted + "/failing");
        String check = TestServer.get("/api/v2/checkForUpdates/software").body();
        assertTrue(check.contains("\"updateAvailable\":true") && check.contains("\"software\":\"local\""), check);
    }

    @Test
    void softwareUpdateIsDownloadedFromTheServerAndApplied() throws Exception {
        Files.write(new File(SERVED, "thunder_director_1_3_8.zip").toPath(), zip("update-applied.txt", "1.3.8".getBytes()));
        updatesFrom(granted);
        assertTrue(TestServer.get("/api/v2/checkForUpdates/software").body().contains("\"updateAvailable\":true"));
        // Counted before the download, so assertApplied can wait for exactly one more.
        long reboots = reboots();
        assertEquals("true", TestServer.get("/api/v2/downloadDeviceUpdate/software").body());
        assertApplied("1.3.8", reboots);
    }

    @Test
    void blockedDownloadsGetNothingFromTheStandIn() throws Exception {
        Files.write(new File(SERVED, "thunder_director_1_3_8.zip").toPath(), zip("update-applied.txt", "1.3.8".getBytes()));
        Files.write(new File(SERVED, "IPE5000_1_0_1.zip").toPath(), zip("fw.bin", new byte[150000]));
        long reboots = reboots();
        // The check returns the error as a JSON string, quotes included.
        assertEquals("\"error:Update not allowed\"", TestServer.get("/api/v2/checkForUpdates/software").body());
        assertEquals("false", TestServer.get("/api/v2/downloadDeviceUpdate/software").body());
        addDevice("AA:BB:CC:00:00:03", "IPE5000");
        try {
            String versions = TestServer.get("/api/v2/firmware/currentVersion").body();
            // The script still lists 1.0.1, but the response has licenseError set.
            assertTrue(versions.contains("\"ftpVersion\":\"1.0.1\"") && versions.contains("\"licenseError\":true"), versions);
            String r = TestServer.post("/api/v2/firmware/download/IPE5000?version=1.0.1", "").body();
            assertTrue(r.contains("\"localVersion\":null") && r.contains("\"licenseError\":true"), r);
        } finally {
            SM.getDataService().removeDevice("AA:BB:CC:00:00:03");
        }
        // Nothing was downloaded and nothing was rebooted.
        assertEquals(0, UPDATE.list().length);
        assertEquals(reboots, reboots());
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
        // The import stops at the data entry and answers false; the zip is removed anyway.
        assertEquals("false", TestServer.get("/api/v2/downloadLocalDeviceUpdate/software").body());
        assertFalse(new File(UPDATE, "thunder_director_1_4_1.zip").exists());
        // The first entry was written before the failure, so it is removed here to leave the home
        // as it was.
        new File(TestServer.HOME, "update-applied.txt").delete();
        // A short wait, after which the reboot count must be unchanged.
        Thread.sleep(500);
        assertEquals(reboots, reboots());
    }

    /** The update's file is in the home, its zip is gone and the OS stand-in was asked to reboot. */
    static void assertApplied(String version, long rebootsBefore) throws Exception {
        File applied = new File(TestServer.HOME, "update-applied.txt");
        assertEquals(version, FileUtils.readFileToString(applied, "UTF-8"));
        // Removed so the next update test starts without it.
        applied.delete();
        assertEquals(0, UPDATE.list().length);
        // Waits up to 50 rounds of 100 ms for reboot.sh to be logged, then requires exactly one
        // more reboot.
        for (int i = 0; i < 50 && reboots() == rebootsBefore; i++) {
            Thread.sleep(100);
        }
        assertEquals(rebootsBefore + 1, reboots());
    }

    /** Reboots the OS stand-in has logged so far. */
    static long reboots() throws Exception {
        File log = new File(TestServer.HOME, "os.log");
        // Counts the os.log lines that mention reboot.sh; a missing log counts as 0.
        return log.exists() ? FileUtils.readLines(log, "UTF-8").stream().filter(l -> l.contains("reboot.sh")).count() : 0;
    }

    /** The file an open handle of this process points at, or "" once it is gone. */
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
            // Entries come as a name and then its bytes, for example zip("update-applied.txt",
            // bytes, "data", bytes); an odd count fails with an index error and a wrong type with
            // a ClassCastException.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        // Read only after the try has closed the stream, which writes the zip's central directory;
        // bytes read earlier would not form a complete archive.
        return bytes.toByteArray();
    }

    /** Posts a file as the multipart field "file", as the web UI does. */
    static HttpResponse<String> upload(String path, String fileName, byte[] content) throws Exception {
        // A single part under boundary b; the content is not checked for the boundary text.
        String head = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(head.getBytes());
        body.write(content);
        body.write("\r\n--b--\r\n".getBytes());
        // The Content-Type header names the same boundary, b, that the body uses.
        return TestServer.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.PORT + path))
                .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())),
                HttpResponse.BodyHandlers.ofString());
    }
}
