/*
 * Checks the reports API against analytics rows written straight into the program's event store,
 * and against rows the notification service records itself. start() registers two encoders and a
 * decoder in group rptA. It then inserts rows at fixed hour offsets from T0, so every percentage,
 * count and hour total the tests expect can be worked out by hand. The tests read reports as JSON
 * through report(), or as CSV, over windows given in epoch milliseconds. The devices added here
 * and in the first test are removed by MAC after all tests.
 */
package com.valleto.director.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.common.domains.Group;
import com.valleto.common.util.Utils;
import com.valleto.director.TestServer;
import com.valleto.director.analytics.DatabaseAccess;
import com.valleto.director.domains.AnalyticEvent;
import com.valleto.director.domains.Device;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.DisplayStatus;
import com.valleto.director.services.DirectorServiceManager;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportsTest {

    /**
     * One hour in milliseconds; T0 is floored to a whole multiple of it, so a moment five days
     * back at 10:37:12 gives a window starting at 10:00:00.
     */
    private static final long H = 3600000L;
    /** A ten-hour window five days back, inside the default one-month retention. */
    private static final long T0 = (System.currentTimeMillis() - 5 * 24 * H) / H * H;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        device("rptEnc1", "AA0000000001", true, "rptA");
        device("rptEnc2", "AA0000000002", true, "rptA");
        device("rptDec1", "AA0000000003", false, "rptA");
        // At T0 - 1 h, before the full window, so rptEnc1 enters that window with its source down.
        row(-1, "SOURCE_FALSE", "rptEnc1", null, null);
        row(2, "SOURCE_TRUE", "rptEnc1", null, "1920x1080x60");
        row(6, "SOURCE_FALSE", "rptEnc1", null, null);
        row(8, "SOURCE_TRUE", "rptEnc1", null, "1920x1080x60");
        row(1, "DISPLAY_FALSE", null, "rptDec1", null);
        row(4, "DISPLAY_TRUE", null, "rptDec1", null);
        row(5, "NETWORK_FALSE", null, "rptDec1", null);
        row(6.5, "NETWORK_TRUE", null, "rptDec1", null);
        row(9, "NETWORK_FALSE", null, "rptDec1", null);
        // These joins name rptEnc2 as source and rptDec1 as destination; their resolutions feed
        // SOURCE_RESOLUTION, while SOURCE_COUNT still gives rptEnc2 zero.
        row(3, "JOIN_VIDEO", "rptEnc2", "rptDec1", "1280x720x30");
        row(7, "JOIN_AV", "rptEnc2", "rptDec1", null);
        row(7.5, "JOIN_AUDIO", "rptEnc2", "rptDec1", null);
        row(9.5, "JOIN_ALL", "rptEnc2", "rptDec1", "720x576x50xINTERLACED");
    }

    @AfterAll
    static void removeDevices() {
        // Includes the two MACs the first test registers, so they are removed even if that test
        // stops midway.
        for (String mac : new String[] { "AA0000000001", "AA0000000002", "AA0000000003", "AA0000000011", "AA0000000012" }) {
            DirectorServiceManager.getInstance().getDataService().removeDevice(mac);
        }
    }

    /**
     * Adds a STREAMING device in one named group and returns the same object, which the first test
     * changes before notifications run.
     */
    static Device device(String name, String mac, boolean encoder, String group) {
        Device d = new Device();
        d.setName(name);
        d.setMacAddress(mac);
        d.setEncoder(encoder);
        d.setStatus(DeviceStatus.STREAMING);
        Group g = new Group();
        g.setName(group);
        d.setGroups(List.of(g));
        DirectorServiceManager.getInstance().getDataService().addDevice(d);
        return d;
    }

    /** Records a row at T0 + hours through the program's insert; a resolution "WxHxF[xSCAN]" fills the source video. */
    private static void row(double hours, String type, String source, String destination, String resolution) {
        AnalyticEvent e = new AnalyticEvent();
        // The cast truncates toward zero: 6.5 h gives T0 + 23400000 ms, and -1 h gives T0 -
        // 3600000 ms.
        e.setDatetime(T0 + (long) (hours * H));
        e.setType(type);
        e.setCommand(type);
        e.setSource(source);
        e.setDestination(destination);
        if (resolution != null) {
            String[] r = resolution.split("x");
            e.setSourceVideoWidth(Integer.valueOf(r[0]));
            e.setSourceVideoHeight(Integer.valueOf(r[1]));
            e.setSourceVideoStatusFps(Integer.valueOf(r[2]));
            e.setSourceVideoScanMode(r.length > 3 ? r[3] : null);
        }
        DatabaseAccess.getInstance().insertEvent(e);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Double> report(String type, String group, long start, long end) throws Exception {
        // Start and end are epoch milliseconds; the server's JSON holds the per-device or
        // per-resolution values under data.
        String body = TestServer.get("/api/v2/reports/json/" + type + "?group=" + group + "&start=" + start + "&end=" + end).body();
        // The cast is unchecked; comparing against Map.of with Double values is what checks that
        // the numbers arrive as doubles.
        return (Map<String, Double>) Utils.readJson(body, Map.class).get("data");
    }

    @Test
    void reportsReadBackWhatTheProgramRecorded() throws Exception {
        // A separate group, rptJob, keeps these notification rows out of the rptA counts.
        Device enc = device("rptJobEnc", "AA0000000011", true, "rptJob");
        enc.setResolution("1920x1080x60");
        enc.setDisplayStatus(DisplayStatus.SOURCE_AVAILABLE);
        Device dec = device("rptJobDec", "AA0000000012", false, "rptJob");
        dec.setDisplayStatus(DisplayStatus.MONITOR_CONNECTED);
        // Two passes with the decoder's display status switched from MONITOR_CONNECTED to
        // CONNECTED between them; the CSV asserts below expect a display true row and a display
        // false row from them.
        DirectorServiceManager.getInstance().getNotificationService().generateNotifications();
        dec.setDisplayStatus(DisplayStatus.CONNECTED);
        DirectorServiceManager.getInstance().getNotificationService().generateNotifications();

        assertEquals(Map.of("rptJobEnc", 1.0), Utils.readJson(TestServer.get("/api/v2/reports/json/SOURCE_COUNT?group=rptJob").body(), Map.class).get("data"));
        // No group means every device, over the last seven days.
        assertTrue(TestServer.get("/api/v2/reports/json/SOURCE_COUNT").body().contains("\"rptJobEnc\":1.0"));
        assertEquals(Map.of("1920x1080@60", 100.0), Utils.readJson(TestServer.get("/api/v2/reports/json/SOURCE_RESOLUTION?group=rptJob").body(), Map.class).get("data"));
        String csv = TestServer.get("/api/v2/reports/csv?group=rptJob").body();
        assertTrue(csv.startsWith("\"Id\",\"Date\",\"Command\",\"Source\",\"Destination\""), csv);
        assertTrue(csv.contains("notify source rptJobEnc true,rptJobEnc,,AA0000000011,,true,1920,1080,60"), csv);
        assertTrue(csv.contains("notify display rptJobDec true,,rptJobDec"), csv);
        assertTrue(csv.contains("notify display rptJobDec false,,rptJobDec"), csv);
        // The oldest row this class writes is at T0 - 1 h, or older still if the retention test
        // has run first, so the earliest date is at or before it either way.
        assertTrue(Long.parseLong(TestServer.get("/api/v2/reports/startDate").body()) <= T0 - H);
    }

    @Test
    void eachReportTypeOverKnownRows() throws Exception {
        // A ten-hour window, so each hour is ten percent in the availability reports: rptEnc1 is
        // down 2 h and then 2 h more, which gives 60.
        long end = T0 + 10 * H;
        // rptEnc1 is down from before the window until 2 h and from 6 h to 8 h; rptEnc2 has no rows.
        assertEquals(Map.of("rptEnc1", 60.0, "rptEnc2", 100.0), report("SOURCE_AVAILABILITY", "rptA", T0, end));
        // Only 1 h to 4 h counts as display down, 3 of 10 hours; with no earlier display row, the
        // decoder counts as up before 1 h.
        assertEquals(Map.of("rptDec1", 70.0), report("DISPLAY_AVAILABILITY", "rptA", T0, end));
        // Down 5 h to 6.5 h, and from 9 h to the end: 2.5 hours.
        assertEquals(Map.of("rptEnc1", 0.0, "rptEnc2", 0.0, "rptDec1", 2.5), report("NETWORK_DOWNTIME", "rptA", T0, end));
        // Two SOURCE_TRUE rows count for rptEnc1; the SOURCE_FALSE rows and the joins naming
        // rptEnc2 add nothing, and the decoder is absent from source reports.
        assertEquals(Map.of("rptEnc1", 2.0, "rptEnc2", 0.0), report("SOURCE_COUNT", "rptA", T0, end));
        // The single DISPLAY_TRUE at 4 h; encoders are absent from display reports.
        assertEquals(Map.of("rptDec1", 1.0), report("DISPLAY_COUNT", "rptA", T0, end));
        // JOIN_VIDEO, JOIN_AV and JOIN_ALL count; JOIN_AUDIO does not.
        assertEquals(Map.of("rptDec1", 3.0), report("DISPLAY_SOURCE_CHANGE", "rptA", T0, end));
        // The interlaced row is left out.
        Map<String, Double> resolution = report("SOURCE_RESOLUTION", "rptA", T0, end);
        // Three progressive rows remain: two at 1920x1080@60 give 2/3 of 100, and one at
        // 1280x720@30 gives 1/3; thirds are inexact, hence the tolerance.
        assertEquals(200 / 3.0, resolution.get("1920x1080@60"), 1e-9);
        assertEquals(100 / 3.0, resolution.get("1280x720@30"), 1e-9);
        assertEquals(2, resolution.size());
        // An unknown group yields an empty data map rather than an error.
        assertEquals(Map.of(), report("SOURCE_COUNT", "noSuchGroup", T0, end));
    }

    @Test
    void dateRangeLimitsRowsAndCarriesTheEarlierState() throws Exception {
        long start = T0 + 5 * H;
        long end = T0 + 10 * H;
        // Only the SOURCE_TRUE at 8 h falls within 5 h to 10 h.
        assertEquals(Map.of("rptEnc1", 1.0, "rptEnc2", 0.0), report("SOURCE_COUNT", "rptA", start, end));
        // Up at 5 h (last row before is SOURCE_TRUE at 2 h), down 6 h to 8 h: 3 of 5 hours.
        assertEquals(Map.of("rptEnc1", 60.0, "rptEnc2", 100.0), report("SOURCE_AVAILABILITY", "rptA", start, end));
        String response = TestServer.get("/api/v2/reports/json/SOURCE_COUNT?group=rptA&start=" + start + "&end=" + end).body();
        // The response echoes the requested window next to the data.
        assertTrue(response.contains("\"start\":" + start) && response.contains("\"end\":" + end), response);
        String csv = TestServer.get("/api/v2/reports/csv?group=rptA&start=" + start + "&end=" + end).body();
        // One header line plus the eight rptA rows from 5 h to 9.5 h, the row at exactly 5 h
        // included, gives 9.
        assertEquals(9, csv.split("\n").length, csv);
        // NETWORK_TRUE at 6.5 h is inside the window; DISPLAY_TRUE at 4 h falls before the start.
        assertTrue(csv.contains("NETWORK_TRUE") && !csv.contains("DISPLAY_TRUE"), csv);
    }

    @Test
    void csvExportLeavesNoFileOpen() throws Exception {
        TestServer.get("/api/v2/reports/csv?group=rptA");
        // Once the export has answered, this process may hold no handle to AnalyticsReport.csv.
        assertFalse(TestServer.holdsOpen("AnalyticsReport.csv"));
    }

    @Test
    void retentionDeletesOnlyOlderRows() throws Exception {
        // Forty and ten days back, for rptEnc2, which is in rptA and so appears in that group's
        // CSV.
        row(-40 * 24, "STOP", "rptEnc2", null, null);
        row(-10 * 24, "START", "rptEnc2", null, null);
        // The POST answers with the value it stored, and the GET reads the same value back.
        assertEquals("1", TestServer.post("/api/v2/reports/retentionPeriod", "1").body());
        assertEquals("1", TestServer.get("/api/v2/reports/retentionPeriod").body());
        String csv = "";
        // Deletion may finish after the POST answers, so the CSV is polled up to 100 times, 100 ms
        // apart, until STOP is gone; csv keeps the last body for the asserts.
        for (int i = 0; i < 100 && (csv = TestServer.get("/api/v2/reports/csv?group=rptA").body()).contains("STOP"); i++) {
            Thread.sleep(100);
        }
        assertFalse(csv.contains("STOP"), csv);
        // The START row from ten days back survives, so the rows of the other tests, at most five
        // days and an hour back, stay whatever order the tests run in.
        assertTrue(csv.contains("START") && csv.contains("SOURCE_TRUE"), csv);
    }
}
