package com.valleto.director.devices;

import static com.valleto.director.devices.DeviceStandIn.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.UDPDeviceData;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.DeviceType;
import com.valleto.director.enums.DisplayStatus;
import com.valleto.director.enums.HDCPState;
import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.SoipParity;
import com.valleto.director.enums.VideoMode;
import com.valleto.director.rest.RestNetworkConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Discovery, status refresh, notifications and the device views (issue 5), and the parsing rules under them. */
class DevicesTest {

    @BeforeAll
    static void startDevices() throws Exception {
        start();
    }

    @BeforeEach
    void devicesReady() throws Exception {
        // Each test begins with all four devices connected, even after another class rebooted or
        // reset them.
        ready();
    }

    @Test
    void discoveryFillsTheDeviceViews() throws Exception {
        Device e1 = device(E1), d1 = device(D1);
        assertTrue(e1.isEncoder() && e1.getStatus() == DeviceStatus.STREAMING && "1920x1080x60".equals(e1.getResolution()));
        assertEquals(DisplayStatus.SOURCE_AVAILABLE, e1.getDisplayStatus());
        assertTrue(d1.isDecoder() && d1.getDisplayStatus() == DisplayStatus.MONITOR_CONNECTED);
        assertEquals("IPD5000", d1.getModel());
        assertTrue(TestServer.get("/api/v2/devices").body().contains("\"ipAddress\":\"" + E2 + "\""));
        assertTrue(TestServer.get("/api/v2/devices/" + mac(D2)).body().contains("\"name\":\"" + name(D2) + "\""));
        String receivers = TestServer.get("/api/v2/deviceSummaries?deviceType=receiver").body();
        assertTrue(receivers.contains(mac(D1)) && !receivers.contains(mac(E1)));
        assertTrue(TestServer.get("/api/v2/deviceNames").body().contains(name(E2)));
        assertTrue(TestServer.get("/api/v2/devices/healthCheck").body().contains("\"connected\":4"));
    }

    @Test
    void summariesOfAGroupNameTheirGroups() throws Exception {
        // The group id is pulled out of the JSON answer with a regex; the finally block deletes
        // the group so later summaries and group checks are not affected.
        String id = TestServer.post("/api/v2/groups", "{\"name\":\"Foyer\",\"devices\":[\"" + mac(E1) + "\",\"" + mac(D1) + "\"]}").body()
                .replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
        try {
            String summaries = TestServer.get("/api/v2/deviceSummaries?group=Foyer").body();
            // Only the group's members are listed, each with its group names; D2 is not in Foyer,
            // so it must not appear.
            assertTrue(summaries.contains("\"groups\":[\"Foyer\"],\"deviceType\":\"receiver\",\"mac\":\"" + mac(D1)) && !summaries.contains(mac(D2)), summaries);
        }
        finally {
            TestServer.delete("/api/v2/groups/" + id);
        }
    }

    @Test
    void streamsAndSubscriptionsFollowJoins() throws Exception {
        // A REST video join; the encoder's streams and the decoder's subscriptions then both
        // report the same multicast address, and the subscription names the encoder.
        TestServer.post("/api/v2/matrix/join", "{\"sender\":\"" + mac(E1) + "\",\"receiver\":\"" + mac(D1)
                + "\",\"stream\":\"VIDEO\",\"isSeperateHDMIAudio\":\"true\",\"isLeave\":\"false\"}");
        assertTrue(TestServer.get("/api/v2/devices/" + mac(E1) + "/streams").body()
                .contains("{\"type\":\"VIDEO\",\"ipAddress\":\"224.32.0.2\",\"frameRate\":60,\"status\":\"STREAMING\""));
        assertTrue(TestServer.get("/api/v2/devices/" + mac(D1) + "/subscriptions").body()
                .contains("\"type\":\"VIDEO\",\"ipAddress\":\"224.32.0.2\",\"status\":\"STREAMING\",\"stream\":\"" + name(E1) + "\""));
    }

    @Test
    void statusRefreshDisconnectsDevicesThatStopAnswering() throws Exception {
        bench(D2, "network off");
        // The refresh is called directly rather than awaited, so D2 must be DISCONNECTED as soon
        // as it returns; the console notification can arrive later, so that check waits.
        SM.getDeviceCommunicationService().updateDeviceStatuses();
        assertEquals(DeviceStatus.DISCONNECTED, device(D2).getStatus());
        assertTrue(await(() -> NOTES.contains("notify network " + name(D2) + " false")));
        bench(D2, "network on");
        // Reconnecting needs another status refresh, so the refresh runs inside the wait. A
        // failure during the refresh counts as not yet connected instead of ending the test.
        assertTrue(await(() -> {
            try {
                SM.getDeviceCommunicationService().updateDeviceStatuses();
            }
            catch (Exception e) {
                return false;
            }
            return device(D2).isConnected();
        }));
    }

    @Test
    void statusNotificationsFollowMonitorAndSource() throws Exception {
        bench(D1, "monitor off");
        bench(E2, "source off");
        // Losing the monitor drops D1 to CONNECTED and clears its EDID; losing the source drops E2
        // to CONNECTED and clears its resolution.
        assertTrue(await(() -> device(D1).getDisplayStatus() == DisplayStatus.CONNECTED && device(D1).getEdid() == null));
        assertTrue(await(() -> device(E2).getDisplayStatus() == DisplayStatus.CONNECTED && device(E2).getResolution() == null));
        assertTrue(await(() -> NOTES.contains("notify display " + name(D1) + " false") && NOTES.contains("notify source " + name(E2) + " false")));
        // The monitor and source are switched back on, and the test waits for both statuses so
        // later tests start from the normal state.
        bench(D1, "monitor on");
        bench(E2, "source on");
        assertTrue(await(() -> device(D1).getDisplayStatus() == DisplayStatus.MONITOR_CONNECTED));
        assertTrue(await(() -> device(E2).getDisplayStatus() == DisplayStatus.SOURCE_AVAILABLE));
        assertTrue(await(() -> NOTES.contains("notify source " + name(E2) + " true")));
    }

    @Test
    void aDetailRefreshKeepsTheDiscoveredHostName() throws Exception {
        SM.getDeviceCommunicationService().updateDeviceDetail(mac(D1), false);
        // After a detail refresh the host name stays the discovered model-MAC form.
        assertEquals("IPD5000-" + mac(D1), device(D1).getRawDeviceData().getHostName());
    }

    @Test
    void serialDataFromADeviceGoesToConsoleClients() throws Exception {
        bench(D1, "serial-in POWER=ON");
        // Text a device receives on its serial input reaches console clients quoted after "notify
        // serial" and the device name.
        assertTrue(await(() -> NOTES.contains("notify serial " + name(D1) + " \"POWER=ON\"")));
    }

    /** An unknown model is left out; devices sharing an address are errors; one outside the controller's subnet is out of range. */
    @Test
    void discoveryRepliesAreParsedAndBadAddressesMarked() throws Exception {
        Process other = new ProcessBuilder("python3", "stubs/device/device.py", "--discovery", "127.0.1.2:3333", "encoder@127.0.1.2//XYZ9",
                "decoder@127.0.1.3", "decoder@127.0.1.3/341B22AAAAAA", "encoder@127.0.2.4").start();
        Map<String, Object> config = SM.getConfigService().getConfigMap();
        RestNetworkConfig network = SM.getNetworkService().getNetworkConfig();
        String subnet = network.getSubnet();
        try {
            new BufferedReader(new InputStreamReader(other.getInputStream())).lines().filter("ready"::equals).findFirst();
            config.put("devices.discoveryAddress", "127.0.1.2");
            network.setSubnet("255.255.254.0");
            Map<String, UDPDeviceData> found = SM.getUDPService().getDevices(false).stream()
                    .collect(Collectors.toMap(UDPDeviceData::getMacAddress, u -> u));
            // Four replies give three entries because the unknown model is left out.
            assertEquals(3, found.size());
            UDPDeviceData decoder = found.get("341B22000103");
            // A decoder appears as CLIENT, with the model-MAC name. It is marked ERROR because
            // another device shares its address.
            assertEquals(List.of(DeviceType.CLIENT, "IPD5000-341B22000103", "IPD5000", "v1.0.0", "127.0.1.3", DeviceStatus.ERROR),
                    List.of(decoder.getType(), decoder.getName(), decoder.getModel(), decoder.getFirmware(), decoder.getIpAddress(), decoder.getStatus()));
            assertEquals(DeviceStatus.ERROR, found.get("341B22AAAAAA").getStatus());
            assertEquals(DeviceType.HOST, found.get("341B22000204").getType());
            assertEquals(DeviceStatus.OUT_OF_RANGE, found.get("341B22000204").getStatus());
        }
        finally {
            network.setSubnet(subnet);
            config.put("devices.discoveryAddress", E1);
            other.destroy();
        }
    }

    @Test
    void gbparamValuesBecomeDeviceSettings() throws Exception {
        // Writes several settings in one shell line; a detail refresh then reads them into Device
        // fields.
        shell(D2, "gbparam s s0_baudrate 9600-7e2;gbparam s soip_feedback_mode n;gbparam s v_src_unavailable_timeout 5000;"
                + "gbparam s hdcp_always_on y;e e_vw_enable_1_1_0_1");
        try {
            SM.getDeviceCommunicationService().updateDeviceDetail(mac(D2), false);
            Device d = device(D2);
            // "9600-7e2" splits into baud rate 9600, 7 data bits and 2 stop bits, with "e" read as
            // even parity.
            assertEquals(List.of(9600, 7, 2), List.of(d.getBaudRate(), d.getDataBits(), d.getStopBits()));
            assertEquals(SoipParity.EVEN, d.getSoipParity());
            // soip_feedback_mode "n" is read as MATRIX mode.
            assertEquals(SoipFeedbackMode.MATRIX, d.getSoipFeedbackMode());
            // A timeout of 5000 turns on video-loss detection and is reported as 5; the -1 written
            // in the finally block resets it.
            assertTrue(d.isDetectVideoLossEnabled() && d.getVideoTimeout() == 5);
            assertEquals(HDCPState.HDCP1X, d.getHdcpState());
            assertEquals(VideoMode.VIDEO_WALL, d.getVideoMode());
            assertEquals("1_1_0_1", d.getCropSettings());
        }
        finally {
            // Writes the default values back and refreshes D2, so later tests see the normal
            // settings; the check after the block confirms the video wall mode is gone.
            shell(D2, "gbparam s s0_baudrate 115200-8n1;gbparam s soip_feedback_mode y;gbparam s v_src_unavailable_timeout -1;"
                    + "gbparam s hdcp_always_on n;e e_vw_enable_0_0_0_0");
            SM.getDeviceCommunicationService().updateDeviceDetail(mac(D2), false);
        }
        assertFalse(device(D2).getVideoMode() == VideoMode.VIDEO_WALL);
    }
}
