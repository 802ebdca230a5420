/*
 * Checks device jobs that move files or tables to and from the server: idle images, forgetting a
 * disconnected device, JSON and CSV exports, CSV settings imports, EDID tools and preview
 * pictures. The devices are started once for the class, and ready() runs before each test. Results
 * are checked through the helpers logged, ran, shell and name. Tests that change a device put it
 * back at the end, for example by clearing the name or turning the network on again, because later
 * tests use the same devices.
 */
package com.valleto.director.devices;

import static com.valleto.director.devices.DeviceStandIn.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Idle images, forgetting devices, exports and imports, EDID tools and preview pictures (issue 5). */
class DeviceFilesTest {

    @BeforeAll
    static void startDevices() throws Exception {
        start();
    }

    @BeforeEach
    void devicesReady() throws Exception {
        ready();
    }

    @Test
    void idleImageIsUploadedToTheSelectedDecoders() throws Exception {
        // multipart sends the file, followed by extra form fields given as name/value pairs. The
        // decoder in the path and the one in selectedDevices both receive the image.
        HttpResponse<String> sent = multipart("/api/v2/devices/" + mac(D1) + "/idleImage", "idle.png", new byte[1234],
                "rebootDevices", "false", "selectedDevices", "[\"" + mac(D2) + "\"]");
        assertEquals("{\"success\":true,\"failedDevices\":[]}", sent.body());
        assertTrue(logged(D1 + " idle image 1234 bytes") && logged(D2 + " idle image 1234 bytes"));
    }

    @Test
    void onlyADisconnectedDeviceIsForgotten() throws Exception {
        String forget = "/api/v2/devices/" + mac(D2) + "/removeDisconnected/true";
        // A device that is still connected cannot be forgotten, and the route answers 500.
        assertEquals(500, TestServer.post(forget, "").statusCode());
        bench(D2, "network off");
        // updateDevices refreshes the device states at once, so the server sees D2 as disconnected
        // before the forget is tried.
        SM.getDeviceCommunicationService().updateDevices();
        String name = name(D2);
        assertEquals("send ir error [device " + name + " disconnected]", TestServer.console("send ir " + name + " 0000006D00220002"));
        assertEquals("true", TestServer.post(forget, "").body());
        assertFalse(TestServer.get("/api/v2/deviceNames").body().contains(name));
        bench(D2, "network on");
    }

    @Test
    void statusIsExportedAsJsonAndCsv() throws Exception {
        HttpResponse<String> ini = TestServer.get("/api/v2/devices/" + mac(D1) + "/export");
        // The file name ends in .ini, although its body is JSON.
        assertTrue(ini.headers().firstValue("Content-Disposition").get().endsWith(name(D1) + ".ini"));
        assertTrue(ini.body().contains("\"macAddress\":\"" + mac(D1) + "\"") && ini.body().contains("\"displayStatus\":\"MONITOR_CONNECTED\""));
        assertTrue(ini.body().contains("\"hdcpState\":\"ORIGINAL\"") && ini.body().contains("\"stretchType\":\"STRETCH\""), ini.body());
        String encoder = TestServer.get("/api/v2/devices/" + mac(E1) + "/export").body();
        assertTrue(encoder.contains("\"videoQuality\":1,") && encoder.contains("\"audioSource\":\"AUTO\"") && encoder.contains("\"streams\":[{"), encoder);
        String csv = TestServer.get("/api/v2/exportStatusReport").body();
        assertTrue(csv.startsWith("\"Name\",\"MAC Address\""));
        // Each CSV row holds name, MAC, type, model, firmware, IP, status, source state and
        // resolution, in that order.
        assertTrue(csv.contains(name(E1) + "," + mac(E1) + ",ENCODER,IPE5000,1.0.0," + E1 + ",STREAMING,SOURCE_AVAILABLE,1920x1080x60"), csv);
    }

    /** An exported row comes back in with a new name; a row with a value out of its range is refused. */
    @Test
    void settingsCsvIsExportedAndImported() throws Exception {
        String[] lines = TestServer.get("/api/v2/exportDeviceSettings").body().split("\n");
        // The first three lines are the header, so the first device row is row 4, which is the row
        // the import errors report.
        String head = lines[0] + "\n" + lines[1] + "\n" + lines[2] + "\n";
        String row = Arrays.stream(lines).filter(l -> l.startsWith(mac(D1))).findFirst().get().replace(name(D1), "Hall");
        // WIDE is not an allowed stretch value, and the import reports it at column AE.
        String bad = row.replace(",STRETCH,", ",WIDE,");
        assertEquals("{\"errorList\":[{\"col\":\"AE\",\"row\":4,\"error\":\"invalidOption\"}]}",
                multipart("/api/v2/importDeviceSettings/ALL_DEVICES", "DeviceExport.csv", (head + bad).getBytes()).body());
        // The regex keeps the first two fields and puts STATIC in the third. That error is
        // reported with a row but no column.
        String unknownMode = row.replaceFirst("^([^,]*,[^,]*,)[^,]*", "$1STATIC");
        assertEquals("{\"errorList\":[{\"row\":4,\"error\":\"invalidOption\"}]}",
                multipart("/api/v2/importDeviceSettings/ALL_DEVICES", "DeviceExport.csv", (head + unknownMode).getBytes()).body());
        assertEquals("{\"successMessage\":\"executedSuccessfully\"}",
                multipart("/api/v2/importDeviceSettings/ALL_DEVICES", "DeviceExport.csv", (head + row).getBytes()).body());
        // The imported name "Hall" reached the device itself, and the next line clears it again.
        assertEquals("Hall", shell(D1, "gbparam g name"));
        shell(D1, "gbparam s name \"\"");
    }

    @Test
    void edidToolsListDecodeAndDownload() throws Exception {
        assertEquals("[\"FULL_HD_1080P60\",\"HD_720P60\"]", TestServer.get("/api/v2/edid/defaultOptions").body());
        // The hex EDID is cut out of the JSON; \w+ matches its hex digits.
        String edid = TestServer.get("/api/v2/edid/default/FULL_HD_1080P60").body().replaceAll(".*\"edid\":\"(\\w+)\".*", "$1");
        assertTrue(TestServer.get("/api/v2/edid/decode/" + edid).body().contains("1920"));
        assertEquals("attachment; filename=tv.edid",
                TestServer.get("/api/v2/edid/file/tv/" + edid).headers().firstValue("Content-Disposition").get());
        // A device's EDID starts with the fixed EDID header 00FFFFFFFFFFFF00.
        assertTrue(TestServer.get("/api/v2/getEdid/" + mac(D1)).body().contains("\"edid\":\"00FFFFFFFFFFFF00"));
    }

    @Test
    void previewPicturesAreFetchedCachedAndServed() throws Exception {
        // Filling the cache makes the server fetch capture.jpg from the encoder, which the device
        // log records.
        SM.getPreviewCacheService().initPreviewCache();
        assertTrue(logged(E1 + " http \"GET /capture.jpg HTTP/1.1\" 200 -"));
        // A plain HttpClient with no session is used, since the preview route is public. The body
        // is read as bytes because it is a JPEG.
        byte[] jpeg = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.PORT
                + "/api/v2/public/common/devices/" + name(E1) + "/preview")).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        // FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(jpeg, 2));
    }
}
