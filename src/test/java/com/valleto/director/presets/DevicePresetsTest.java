/*
 * Runs presets against devices through the HTTP API and the text console, then checks the effect
 * by reading a channel setting from the D1 or D2 shell. The static setup starts the devices once.
 * Before each test they are made ready again and the console is sent "leave all all", so a join
 * from an earlier test cannot satisfy a later assertion. Presets are stored with PresetsTest.add.
 * The device-event test also creates connect and disconnect events and switches repeatConnect, and
 * its finally block turns repeatConnect off and deletes both events.
 */
package com.valleto.director.presets;

import static com.valleto.director.devices.DeviceStandIn.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;
import com.valleto.director.services.DeviceNotifier;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Presets, device events and control-UI presets on the device stand-in (issue 7). */
class DevicePresetsTest {

    /**
     * The tests expect this shell command to print the MAC of the device joined to the target, and
     * an empty string once that join is gone.
     */
    private static final String CHANNEL = "gbparam g ch_select_v";

    @BeforeAll
    static void startDevices() throws Exception {
        start();
    }

    @BeforeEach
    void devicesReady() throws Exception {
        ready();
        TestServer.console("leave all all");
    }

    @Test
    void presetSwitchesDevicesByADeviceProperty() throws Exception {
        String d1 = name(D1);
        // The preset leaves D1, then joins it to E2 when get video_mute of D1 is true and to E1
        // otherwise. While unmuted, the first run yields E1's MAC; after muting, the console run
        // yields E2's.
        PresetsTest.add("switch", "leave video " + d1, "if (get video_mute " + d1 + ") {", "join video " + name(E2) + " " + d1,
                "} else {", "join video " + name(E1) + " " + d1, "}");
        assertEquals("{\"error\":false,\"message\":\"preset load switch success\"}",
                TestServer.post("/api/v2/preset/execute", "{\"name\":\"switch\"}").body());
        assertEquals(mac(E1), shell(D1, CHANNEL));
        // Muting flips the condition the preset tests. The finally block unmutes so later tests
        // see D1 unmuted again.
        assertEquals("set video_mute success", TestServer.console("set video_mute " + d1 + " true"));
        try {
            assertEquals("preset load switch success", TestServer.console("preset load switch"));
            assertEquals(mac(E2), shell(D1, CHANNEL));
        }
        finally {
            TestServer.console("set video_mute " + d1 + " false");
        }
    }

    /**
     * With an empty id this creates an event; with an "eventId":"…", prefix it updates that event.
     * Each event is bound to E2 and runs the preset named like the event, after delay. The raw
     * reply body is returned so callers can pick an event id out of it.
     */
    private static String event(String id, String name, String trigger, int delay) throws Exception {
        return TestServer.post("/api/v2/events", "{" + id + "\"eventName\":\"" + name + "\",\"eventTrigger\":\"" + trigger + "\",\"encoder\":\""
                + name(E2) + "\",\"eventDelay\":" + delay + ",\"eventPreset\":\"" + name + "\"}").body();
    }

    /**
     * Answers "?" when the shell call throws, so a condition polled inside await stays false
     * instead of throwing while the device is briefly unreachable. "?" never equals a MAC or the
     * empty string.
     */
    private static String channel(String ip) {
        try {
            return shell(ip, CHANNEL);
        }
        catch (Exception e) {
            return "?";
        }
    }

    @Test
    void sourceEventsRunTheirPresets() throws Exception {
        PresetsTest.add("srcOn", "join video " + name(E2) + " " + name(D2));
        PresetsTest.add("srcOff", "leave video " + name(D2));
        // Both events start with delay 0 so their presets run as soon as the source changes.
        event("", "srcOn", "DEVICE_CONNECTED", 0);
        // The regex keeps only the eventId written directly before "eventName":"srcOff". That id
        // is needed to update the event's delay later and to delete it.
        String id = event("", "srcOff", "DEVICE_DISCONNECTED", 0).replaceAll(".*\"eventId\":\"([^\"]+)\",\"eventName\":\"srcOff\".*", "$1");
        try {
            // With repeatConnect off, a source that returns within the disconnect delay must not
            // rerun the connect preset.
            TestServer.post("/api/v2/events/repeatConnect", "false");
            TestServer.console("join video " + name(E2) + " " + name(D2));
            bench(E2, "source off");
            // Source off runs srcOff, which leaves D2, so the channel becomes empty.
            assertTrue(await(() -> channel(D2).isEmpty()));
            bench(E2, "source on");
            // The resolution check waits until the device details have been read after source on,
            // so the next source off starts from a settled state.
            assertTrue(await(() -> mac(E2).equals(channel(D2)) && device(E2).getResolution() != null));
            // A source back within the disconnect delay (one minute) cancels the disconnect preset;
            // the connect preset runs again only with repeatConnect.
            event("\"eventId\":\"" + id + "\",", "srcOff", "DEVICE_DISCONNECTED", 1);
            TestServer.console("leave video " + name(D2));
            bench(E2, "source off");
            // The source comes back once the disconnect is pending and the details are read again, as it
            // would after a moment; a read still running would put the off back after the on.
            assertTrue(await(() -> Boolean.TRUE.equals(DeviceNotifier.eventDeviceDelayMap.get(mac(E2) + ":disconnectToOffDelay"))
                    && device(E2).getResolution() == null));
            bench(E2, "source on");
            // One second is well inside the disconnect delay. An empty channel afterwards shows
            // that srcOn did not rejoin D2, since repeatConnect is off.
            Thread.sleep(1000);
            assertEquals("", channel(D2));
            // That delay is over: the source seen again after a network loss runs the connect preset.
            bench(E2, "network off");
            // Called between network off and network on, so the status pass sees E2 gone before it
            // comes back.
            SM.getDeviceCommunicationService().updateDeviceStatuses();
            bench(E2, "network on");
            ready();
            assertTrue(await(() -> mac(E2).equals(channel(D2))));
            TestServer.console("leave video " + name(D2));
            // With repeatConnect on, even a quick source off and on runs srcOn again and rejoins
            // D2.
            TestServer.post("/api/v2/events/repeatConnect", "true");
            bench(E2, "source off");
            bench(E2, "source on");
            assertTrue(await(() -> mac(E2).equals(channel(D2))));
        }
        finally {
            // Cleanup deletes srcOff by its kept id. It then deletes srcOn by the id the regex
            // finds before "eventName":"srcOn" in the repeatConnect reply.
            TestServer.get("/api/v2/events/deleteEvent/" + id);
            String left = TestServer.post("/api/v2/events/repeatConnect", "false").body();
            TestServer.get("/api/v2/events/deleteEvent/" + left.replaceAll(".*\"eventId\":\"([^\"]+)\",\"eventName\":\"srcOn\".*", "$1"));
        }
    }

    @Test
    void splitPresetsJoinDevicesAndTheControlUIListsThem() throws Exception {
        // <<Encoder>> and <<Decoder>> are filled from the names passed to
        // executeSplitPresetCommands, here E1 and D2.
        PresetsTest.add("splitJoin", "join video <<Encoder>> <<Decoder>>");
        var result = new HashMap<String, Object>();
        // The test expects false from this call when the join succeeds. The result map is passed
        // in empty.
        assertFalse(SM.getControlUIExecutionService().executeSplitPresetCommands("splitJoin", name(E1), name(D2), null, result));
        assertEquals(mac(E1), shell(D2, CHANNEL));
        // The public device list is read without the login session.
        String devices = TestServer.anonymousGet("/api/v2/public/common/devices").body();
        assertTrue(devices.contains("{\"name\":\"" + name(E1) + "\",\"macAddress\":\"" + mac(E1) + "\",\"type\":\"sender\"}"), devices);
        String preview = "/api/v2/public/common/devices/" + name(E1) + "/preview";
        assertEquals(preview, SM.getControlUIExecutionService().getDevicePreviewUrl(name(E1)));
        // D2 yields E1's preview path because it was just joined to E1.
        assertEquals(preview, SM.getControlUIExecutionService().getDevicePreviewUrl(name(D2)), "the decoder shows its encoder's preview");
    }
}
