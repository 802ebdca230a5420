package com.valleto.director.devices;

import static com.valleto.director.devices.DeviceStandIn.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reboot and reset of many devices, serial/IR/CEC sends and the console's device get, set and reboot (issue 5). */
class DeviceToolsTest {

    @BeforeAll
    static void startDevices() throws Exception {
        start();
    }

    @BeforeEach
    void devicesReady() throws Exception {
        // Repeats discovery until all four devices are connected again, for up to 20 rounds, and
        // resets the log mark that ran() and logged() count from.
        ready();
    }

    @Test
    void manyDevicesAreRebootedOrReset() throws Exception {
        // Saves a name on D2 first, so that reading it after the reset shows whether the reset
        // cleared it.
        shell(D2, "gbparam s name Temp;gbparam save");
        assertEquals("true", TestServer.post("/api/v2/tools/reboot", "{\"devices\":[\"" + mac(E1) + "\",\"" + mac(E2) + "\"]}").body());
        TestServer.post("/api/v2/tools/reset", "{\"devices\":[\"" + mac(D2) + "\"]}");
        // Each ran() waits up to 15 s for a line of the form "<ip> $ ..." containing the command,
        // among lines logged since the mark.
        assertTrue(ran(E1, "reboot") && ran(E2, "reboot") && ran(D2, "reset_to_default.sh"));
        // Waits for D2 to report it is up, then ready() waits for the program to reconnect; only
        // then does the shell read below reach the reset device.
        assertTrue(logged(D2 + " up"));
        ready();
        assertEquals("not defined", shell(D2, "gbparam g name"));
    }

    @Test
    void serialIsSentAndTheAnswerReturned() throws Exception {
        // The JSON holds the escape as literal backslash-x0D; the REST answer shows it turned into
        // a carriage return, while the device command below keeps the escape text.
        String sent = TestServer.post("/api/v2/tools/sendSerial", "{\"devices\":[\"" + mac(D1) + "\"],\"command\":\"PING\\\\x0D\",\"commandFormat\":\"ASCII\"}").body();
        assertEquals("{\"data\":\"PING\\r\",\"receiveMode\":null}", sent);
        assertTrue(ran(D1, "soip2 -d /dev/ttyS0 -b 115200-8n1 -s \"PING\\x0D\""));
        String hex = "{\"devices\":[\"" + mac(D1) + "\"],\"command\":\"%s\",\"commandFormat\":\"HEX\"}";
        // HEX format turns "4142" into the two characters "AB" before sending.
        assertEquals("{\"data\":\"AB\",\"receiveMode\":null}", TestServer.post("/api/v2/tools/sendSerial", String.format(hex, "4142")).body());
        assertTrue(ran(D1, "-s \"AB\""));
        // With soip_feedback_hex on and D2's details refreshed, the same HEX send reaches the
        // device as \x41\x42 escapes. The setting is turned off and refreshed again before the
        // check, which is safe because ran() searches the whole log since the mark.
        shell(D2, "gbparam s soip_feedback_hex y");
        SM.getDeviceCommunicationService().updateDeviceDetail(mac(D2), false);
        TestServer.post("/api/v2/tools/sendSerial", String.format(hex, "4142").replace(mac(D1), mac(D2)));
        shell(D2, "gbparam s soip_feedback_hex n");
        SM.getDeviceCommunicationService().updateDeviceDetail(mac(D2), false);
        assertTrue(ran(D2, "-s \"\\x41\\x42\""));
        String name = name(D1);
        // "reply" puts the device's answer in brackets; "contains IN" succeeds on that answer,
        // while "equals PONG" fails and shows what came back.
        assertEquals("send serial success [PING\r]", TestServer.console("send serial " + name + " \"PING\\x0d\" reply"));
        assertEquals("send serial success", TestServer.console("send serial " + name + " \"PING\" contains IN"));
        assertEquals("send serial error [PING]", TestServer.console("send serial " + name + " \"PING\" equals PONG"));
    }

    @Test
    void infraredAndCecAreSent() throws Exception {
        assertEquals("\"\"", TestServer.post("/api/v2/tools/sendInfrared", "{\"devices\":[\"" + mac(D1) + "\"],\"command\":\"0000006D00220002\"}").body());
        // The IR code is split into four-character groups after "irs " and a second space.
        assertTrue(ran(D1, "irs  0000 006D 0022 0002"));
        assertEquals("send cec success", TestServer.console("send cec " + name(D1) + " 4004"));
        // The CEC hex "4004" goes out as colon-separated bytes.
        assertTrue(ran(D1, "cec_send 40:04"));
        bench(D1, "monitor off");
        // Waiting for the EDID to clear makes sure the program has processed the monitor-off
        // notification before the CEC send, which then reports HDMI disconnected.
        assertTrue(await(() -> device(D1).getEdid() == null));
        assertEquals("send cec error [HDMI disconnected]", TestServer.console("send cec " + name(D1) + " 4004"));
        // The monitor is switched back on so other tests find D1 with a display.
        bench(D1, "monitor on");
    }

    @Test
    void consoleGetsSetsAndReboots() throws Exception {
        assertEquals("set volume success", TestServer.console("set volume " + name(D1) + " 40"));
        // The console set is checked on the device's own parameter, not only on the console's
        // answer.
        assertEquals("40", shell(D1, "gbparam g a_analog_out_vol"));
        assertEquals("get volume 40", TestServer.console("get volume " + name(D1)));
        assertEquals("get video 1920", TestServer.console("get video " + name(E1) + " width"));
        assertEquals("set frame_converter success", TestServer.console("set frame_converter " + name(E1) + " 30"));
        assertEquals("get frame_converter 30", TestServer.console("get frame_converter " + name(E1)));
        // The edid query is refused for E1 and reported as a decoder not found.
        assertEquals("get edid error [decoder " + name(E1) + " not found]", TestServer.console("get edid " + name(E1)));
        assertEquals("reboot success", TestServer.console("reboot " + name(D2)));
        assertTrue(ran(D2, "reboot"));
        assertEquals("reboot nobody error [device not found]", TestServer.console("reboot nobody"));
        // Sets the volume to 90 so the 40 set here does not carry over into other tests.
        TestServer.console("set volume " + name(D1) + " 90");
    }
}
