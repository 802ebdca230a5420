/*
 * Checks reading and changing one device at a time through the settings routes and the per-device
 * action routes: reboot, identify, stream stop and start, and display control. Each change is
 * confirmed on the device, through shell, ran or logged, and in the server's own device record,
 * through device or the settings GET. The devices are started once for the class, and ready() runs
 * before each test. Tests that change a name, the network or an interval write the earlier value
 * back, because the devices and config are shared.
 */
package com.valleto.director.devices;

import static com.valleto.director.devices.DeviceStandIn.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.SoipProtocol;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reading and changing one device's settings and acting on one device (issue 5). */
class DeviceSettingsTest {

    @BeforeAll
    static void startDevices() throws Exception {
        start();
    }

    @BeforeEach
    void devicesReady() throws Exception {
        ready();
    }

    /**
     * Builds the settings body from the given device fields, the setting types to apply and reboot
     * set to true. Only the listed types are written.
     */
    private static HttpResponse<String> settings(String ip, String device, String types) throws Exception {
        return TestServer.post("/api/v2/devices/" + mac(ip) + "/settings", "{\"device\":{" + device + "},\"settingTypes\":[" + types + "],\"reboot\":true}");
    }

    @Test
    void nameVideoAndAudioSettingsAreWrittenToTheDevice() throws Exception {
        HttpResponse<String> saved = settings(E2, "\"name\":\"Studio\",\"videoQuality\":3,\"audioSource\":\"HDMI\"",
                "\"NAME\",\"VIDEO_QUALITY\",\"AUDIO_SOURCE\"");
        assertTrue(saved.body().contains("\"name\":\"Studio\""), saved.body());
        // The three shell commands are joined by semicolons, and their outputs come back separated
        // by newlines. HDMI is stored on the device as lower-case "hdmi".
        assertEquals("Studio\n3\nhdmi", shell(E2, "gbparam g name;gbparam g ast_video_quality_mode;cat /sys/devices/platform/1500_i2s/io_select"));
        assertTrue(TestServer.get("/api/v2/devices/" + mac(E2) + "/settings").body().contains("\"videoQuality\":3"));
        // "studio" differs from E2's new "Studio" only in case, yet it is refused with 500.
        assertEquals(500, settings(E1, "\"name\":\"studio\"", "\"NAME\"").statusCode(), "a name in use");
        shell(E2, "gbparam s name \"\"");
    }

    @Test
    void encoderEdidIsWrittenAndReadBack() throws Exception {
        String edid = SM.getDeviceService().getDefaultEdid("HD_720P60");
        settings(E1, "\"edid\":\"" + edid + "\"", "\"EDID\"");
        // The device prints the EDID with spaces, which are removed before comparing it with the
        // hex string.
        assertEquals(edid, shell(E1, "cat /sys/devices/platform/videoip/eeprom_content").replace(" ", ""));
        assertTrue(TestServer.get("/api/v2/getEdid/" + mac(E1)).body().contains("\"selectedEdid\":\"HD_720P60\""));
        assertTrue(TestServer.get("/api/v2/devices/" + mac(E1) + "/settings").body().contains("\"selectedEdid\":\"HD_720P60\""));
    }

    @Test
    void decoderResolutionIsSaved() throws Exception {
        TestServer.post("/api/v2/devices/" + mac(D1) + "/saveResolution", "1280x720x60");
        assertEquals("80000004", shell(D1, "cat /sys/devices/platform/videoip/output_timing_convert"));
        assertEquals("1280x720x60", device(D1).getResolution());
        // "Original" is accepted as a resolution and stored as given.
        TestServer.post("/api/v2/devices/" + mac(D1) + "/saveResolution", "Original");
        assertEquals("Original", device(D1).getResolution());
    }

    @Test
    void serialPortSettingsAreSaved() throws Exception {
        // The template takes the baud rate through %d and the protocol name through %s.
        String port = "\"baudRate\":%d,\"dataBits\":8,\"stopBits\":1,\"soipParity\":\"NONE\",\"soipProtocol\":\"%s\",\"soipFeedbackMode\":\"CONTROL\"";
        settings(D1, String.format(port, 9600, "HEX"), "\"SIP\"");
        // The device shows 9600 with 8 data bits, no parity and 1 stop bit as "9600-8n1", and HEX
        // protocol as feedback_hex "y".
        assertEquals("9600-8n1 y", shell(D1, "gbparam g s0_baudrate;gbparam g soip_feedback_hex").replace("\n", " "));
        assertEquals(SoipProtocol.HEX, device(D1).getSoipProtocol());
        // Sets ASCII at 115200 in the second call, so the port ends in a different state than the
        // HEX setting above.
        settings(D1, String.format(port, 115200, "ASCII"), "\"SIP\"");
        assertEquals(115200, device(D1).getBaudRate());
    }

    @Test
    void networkSettingsAreSavedAndTheDeviceRebooted() throws Exception {
        String network = "\"ipMode\":\"MANUAL\",\"ipAddress\":\"" + D2 + "\",\"netmask\":\"%s\",\"gatewayIp\":\"%s\"";
        settings(D2, String.format(network, "255.255.0.0", "127.0.0.9"), "\"NETWORK\"");
        // ran checks that these gbparam commands were run in this order.
        assertTrue(ran(D2, "gbparam s ip_mode static;gbparam s ipaddr " + D2 + ";gbparam s netmask 255.255.0.0;gbparam s gatewayip 127.0.0.9"));
        assertTrue(logged(D2 + " up"));
        // The device reboots after a network change, so ready() waits for it again before its
        // record is read.
        ready();
        assertEquals("255.255.0.0 127.0.0.9", device(D2).getNetmask() + " " + device(D2).getGatewayIp());
        // Restores the original netmask and gateway, and the device reboots once more.
        settings(D2, String.format(network, "255.0.0.0", "127.0.0.1"), "\"NETWORK\"");
        assertTrue(logged(D2 + " up"));
    }

    @Test
    void oneDeviceIsRebooted() throws Exception {
        // The reply already reports the device as DISCONNECTED, because the reboot has been
        // started.
        assertTrue(TestServer.post("/api/v2/devices/" + mac(D2) + "/reboot", "").body().contains("\"status\":\"DISCONNECTED\""));
        assertTrue(ran(D2, "reboot"));
        // Only a POST to /internal acts, and a GET is answered 404.
        assertEquals(404, TestServer.get("/api/v2/internal").statusCode(), "a GET reboots nothing");
        // The POST reboots the device with this MAC, which ran shows is E2.
        assertTrue(TestServer.post("/api/v2/internal", "").body().contains("\"macAddress\":\"341B22FFEE02\""));
        assertTrue(ran(E2, "reboot"));
        assertEquals(DeviceStatus.DISCONNECTED, device(E2).getStatus());
    }

    @Test
    void identifyShowsTheNameOnTheDisplayForAWhile() throws Exception {
        // An interval of 0 makes identify turn the display text off straight away. The next lines
        // put back 30.
        SM.getConfigService().getConfigMap().put("identify.onOffInterval", 0);
        assertEquals("true", TestServer.post("/api/v2/devices/" + mac(D1) + "/identify", "").body());
        assertTrue(ran(D1, "export OSD_STR=\"" + name(D1) + "\""));
        assertTrue(ran(D1, "osd_off.sh 0"));
        SM.getConfigService().getConfigMap().put("identify.onOffInterval", 30);
    }

    @Test
    void statusCommandsStopAndStartAnEncoder() throws Exception {
        // Stopping puts the encoder into state s_idle. The server records it as STOPPED, and its
        // streams show the same status.
        TestServer.post("/api/v2/devices/" + mac(E1) + "/statusCommands", "{\"action\":\"stop\"}");
        assertEquals("s_idle", shell(E1, "lmparam g STATE"));
        assertEquals(DeviceStatus.STOPPED, device(E1).getStatus());
        assertTrue(TestServer.get("/api/v2/devices/" + mac(E1) + "/streams").body().contains("\"status\":\"STOPPED\""));
        TestServer.post("/api/v2/devices/" + mac(E1) + "/statusCommands", "{\"action\":\"start\"}");
        assertEquals(DeviceStatus.STREAMING, device(E1).getStatus());
    }

    @Test
    void displayIsSwitchedOverCecOrSerial() throws Exception {
        // With CEC, "off" sends the standby command to the display.
        TestServer.post("/api/v2/devices/" + mac(D1) + "/displayControl", "{\"state\":\"off\",\"displayControlMethod\":\"CEC\"}");
        assertTrue(ran(D1, "e e_cec_system_standby"));
        TestServer.post("/api/v2/devices/" + mac(D1) + "/displayControl",
                "{\"state\":\"on\",\"displayControlMethod\":\"RS232\",\"onCommand\":\"PWR ON\",\"displayControlAppendCR\":true}");
        // With RS232, the on command is sent out of the serial port with a CR appended. await
        // polls NOTES until that notification arrives.
        assertTrue(await(() -> NOTES.contains("notify serial " + name(D1) + " \"PWR ON\r\"")), "the command went out of the serial port");
    }
}
