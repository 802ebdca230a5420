package com.valleto.director.updates;

import static com.valleto.director.devices.DeviceStandIn.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;
import com.valleto.director.services.FirmwareUpdateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Endpoint firmware update and rollback over the device's HTTP upload, on the device stand-in (issue 10). */
class FirmwareUpdateTest {

    @BeforeAll
    static void startDevices() throws Exception {
        start();
        SM.getConfigService().setValue("firmwareServerUrl", "http://127.0.0.1:1", false);
        // the program waits 60 s after a start, then 10 s after completion, before it lets go of a device
        for (String wait : new String[] { "MAX_MAP_DEVICE_REMOVAL_INTERVAL", "UPDATE_SUCCESS_DEVICE_REMOVAL_WAIT_INTERVAL" }) {
            var field = FirmwareUpdateManager.class.getDeclaredField(wait);
            field.setAccessible(true);
            field.setInt(SM.getFirmwareService(), wait.startsWith("MAX") ? 2000 : 0);
        }
    }

    @BeforeEach
    void devicesReady() throws Exception {
        FileUtils.cleanDirectory(new File(TestServer.HOME, "update"));
        ready();
    }

    @Test
    void deviceIsUpdatedAndRolledBack() throws Exception {
        for (String version : new String[] { "1_0_0", "1_0_1" }) {
            assertEquals("true", multipart("/api/v2/firmware/importUpdate/ENCODER", "IPE5000_" + version + ".zip", UpdatesTest.zip("fw.bin", new byte[150000])).body());
        }
        String versions = TestServer.get("/api/v2/firmware/currentVersion").body();
        assertTrue(versions.contains("\"localVersion\":\"1.0.1\"") && versions.contains("\"rollbackVersion\":\"1.0.0\""), versions);
        List<String> seen = flash("update");
        assertTrue(seen.stream().anyMatch(s -> s.matches(".*\"percentage\":[0-9]?[0-9],.*\"rebooting\":false.*")), seen.toString());
        assertTrue(seen.stream().anyMatch(s -> s.contains("\"rebooting\":true")), seen.toString());
        assertEquals("1.0.1", device(E1).getFirmware());
        flash("rollback");
        assertEquals("1.0.0", device(E1).getFirmware());
    }

    @Test
    void failingUploadIsReported() throws Exception {
        assertEquals("true", multipart("/api/v2/firmware/importUpdate/ENCODER", "IPE5000_1_0_1.zip", UpdatesTest.zip("fw.bin", new byte[150000])).body());
        TestServer.get("/api/v2/firmware/currentVersion");
        bench(E1, "upload-fail Bad image");
        List<String> seen = flash("update");
        assertTrue(seen.stream().anyMatch(s -> s.contains("\"error\":true") && s.contains("\"errorMessage\":\"Bad image\"")), seen.toString());
        assertEquals("1.0.0", device(E1).getFirmware());
        // the device shows the error until its next upload or reboot; a status read before the next upload lands would take it up
        assertEquals("reboot success", TestServer.console("reboot " + name(E1)));
        assertTrue(logged(E1 + " up"));
    }

    /** Posts E1's MAC to the route and polls the update status until the program lets go of it. */
    static List<String> flash(String route) throws Exception {
        assertEquals("true", TestServer.post("/api/v2/firmware/" + route, "[\"" + mac(E1) + "\"]").body());
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 300 && !seen.contains("[]"); i++) {
            seen.add(TestServer.get("/api/v2/firmware/updateStatus").body());
            Thread.sleep(20);
        }
        ready();
        return seen;
    }
}
