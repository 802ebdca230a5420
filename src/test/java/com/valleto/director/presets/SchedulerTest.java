/*
 * Checks the preset scheduler through its REST routes, the console and the Quartz Scheduler the
 * server uses, which start keeps in a static field. Events are saved by name and found by name in
 * getEvents to get their id. The Quartz trigger and job keys are presetTrigger_ and presetJob_
 * followed by that id. Tests cover weekly and interval triggers, firing order by priority, startup
 * presets and the idle TCP connection job, enabling, rearranging and deleting events, and names
 * that are unique without regard to case across scheduler and device events.
 */
package com.valleto.director.presets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.util.Utils;
import com.valleto.director.TestServer;
import com.valleto.director.services.DirectorServiceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

class SchedulerTest {

    private static Scheduler scheduler;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        scheduler = DirectorServiceManager.getInstance().getCommonEventSchedularService().getScheduler();
    }

    private static String save(String name, String preset, String extra) throws Exception {
        // extra is raw JSON fields such as time, days or priority, spliced in after presetName.
        // The body is returned as is; for a duplicate name it is the JSON string
        // "duplicateEventName".
        return TestServer.post("/api/v2/scheduler/saveEvent", "{\"name\":\"" + name + "\",\"presetName\":\"" + preset + "\"," + extra + "}").body();
    }

    private static List<Map<String, Object>> events() throws Exception {
        return new ObjectMapper().readValue(TestServer.get("/api/v2/scheduler/getEvents").body(), List.class);
    }

    private static String id(String name) throws Exception {
        // Throws NoSuchElementException when no event has that name.
        return events().stream().filter(e -> name.equals(e.get("name"))).findFirst().get().get("id").toString();
    }

    private static Trigger trigger(String name) throws Exception {
        return scheduler.getTrigger(TriggerKey.triggerKey("presetTrigger_" + id(name)));
    }

    private static void waitFor(String line, String reply) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s), then asserts, so a timeout fails showing
        // the last reply.
        for (int i = 0; i < 100 && !TestServer.console(line).equals(reply); i++) {
            Thread.sleep(50);
        }
        assertEquals(reply, TestServer.console(line));
    }

    @Test
    void timedPresetsFireAtTheirTimeInPriorityOrder() throws Exception {
        PresetsTest.add("schedA", "set var ranA yes", "set var last A");
        PresetsTest.add("schedB", "set var last B", "set var ranB yes");
        save("timedB", "schedB", "\"time\":\"07:15\",\"days\":[2,4],\"priority\":2");
        // Days 2 and 4 come back below as Monday or Wednesday, matching Quartz day numbering where
        // Sunday is 1.
        save("timedA", "schedA", "\"time\":\"07:15\",\"days\":[2,4],\"priority\":1");
        LocalDateTime next = LocalDateTime.ofInstant(trigger("timedA").getNextFireTime().toInstant(), ZoneId.systemDefault());
        assertEquals(7, next.getHour());
        assertEquals(15, next.getMinute());
        assertTrue(Set.of(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY).contains(next.getDayOfWeek()));
        // The next fire lies within the coming week, as a weekly trigger on those days must.
        assertTrue(next.isBefore(LocalDateTime.now().plusDays(7)));
        // Both triggers are moved to the same instant just ahead; priority decides the order.
        Date at = new Date(System.currentTimeMillis() + 300);
        // Standby holds firing while both triggers are replaced, so neither fires before the other
        // has moved.
        scheduler.standby();
        for (String name : new String[] { "timedB", "timedA" }) {
            Trigger trigger = trigger(name);
            // Only the start time changes; the key, job and priority are kept.
            scheduler.rescheduleJob(trigger.getKey(), TriggerBuilder.newTrigger().withIdentity(trigger.getKey())
                    .forJob(trigger.getJobKey()).withPriority(trigger.getPriority()).startAt(at).build());
        }
        scheduler.start();
        // schedB sets ranB after last, so once ranB is set both presets have written last.
        waitFor("get var ranB", "get var ranB yes");
        assertEquals("get var ranA yes", TestServer.console("get var ranA"));
        // Quartz priority is DEFAULT_PRIORITY minus the event priority (see the rearrange test). A
        // gets 4 and B gets 3, so A fires first and B writes last.
        assertEquals("get var last B", TestServer.console("get var last"));
    }

    @Test
    void intervalEventRepeatsFromNow() throws Exception {
        // Time 01:30 with interval true means every 90 minutes, counted from now rather than from
        // a clock time.
        save("every90", "none", "\"time\":\"01:30\",\"interval\":true");
        SimpleTrigger interval = (SimpleTrigger) trigger("every90");
        // 90 × 60000 ms is 5,400,000 ms, and the first fire lies at least 89 minutes ahead.
        assertEquals(90 * 60000L, interval.getRepeatInterval());
        assertTrue(interval.getNextFireTime().getTime() > System.currentTimeMillis() + 89 * 60000L);
    }

    @Test
    void startupPresetsAndIdleTcpConnectionJob() throws Exception {
        PresetsTest.add("atStart", "set var startup ran");
        save("startup", "atStart", "\"onStartup\":true");
        // An onStartup event gets no Quartz trigger.
        assertEquals(null, trigger("startup"));
        // A loopback listener with backlog 1 accepts the "send tcp" connection. The 5 s read
        // timeout stops the reads below from hanging.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TestServer.console("send tcp 127.0.0.1 " + server.getLocalPort() + " hello");
            Socket accepted = server.accept();
            accepted.setSoTimeout(5000);
            // What the device loop calls after the first device list (licence-gated)
            DirectorServiceManager.getInstance().getSchedulerService().initPresetEvents();
            assertEquals("get var startup ran", TestServer.console("get var startup"));
            Map<String, Object> config = DirectorServiceManager.getInstance().getConfigService().getConfigMap();
            // A timeout of 0 makes the open connection count as idle. put returns the old value,
            // which the finally block restores.
            Object timeout = config.put("tcpConnectionTimeout", 0);
            try {
                scheduler.triggerJob(JobKey.jobKey("closeUnusedTelnetManagers"));
                // skip(10) returns 5 because the stream ends after the five bytes of "hello". read
                // then gives -1 because the job closed the connection.
                assertEquals(5, accepted.getInputStream().skip(10));
                assertEquals(-1, accepted.getInputStream().read());
            }
            finally {
                config.put("tcpConnectionTimeout", timeout);
            }
        }
    }

    @Test
    void eventsAreToggledRearrangedAndDeleted() throws Exception {
        save("toggled", "none", "\"time\":\"23:59\"");
        String id = id("toggled");
        JobKey job = JobKey.jobKey("presetJob_" + id);
        assertTrue(scheduler.checkExists(job));
        assertEquals("get events success enabled", TestServer.console("get events toggled state"));
        // Names match without regard to case, so TOGGLED finds toggled.
        assertEquals("set events state success", TestServer.console("set events TOGGLED state disabled"));
        assertEquals("get events success disabled", TestServer.console("get events toggled state"));
        // Disabling removes the Quartz job, and enabling schedules it again.
        assertFalse(scheduler.checkExists(job));
        assertEquals("get events error [event 'nothing' not found]", TestServer.console("get events nothing state"));
        assertEquals("set events error [invalid parameters]", TestServer.console("set events toggled state maybe"));
        TestServer.console("set events toggled state enabled");
        assertTrue(scheduler.checkExists(job));

        List<Map<String, Object>> list = events();
        for (Map<String, Object> event : list) {
            // Cuts each stored time down to the five-character HH:mm form used when saving.
            event.computeIfPresent("time", (k, time) -> time.toString().substring(11, 16));
            event.put("priority", Utils.checkEquals(event.get("id"), id) ? 9 : event.get("priority"));
        }
        TestServer.post("/api/v2/scheduler/rearrangeEvent", new ObjectMapper().writeValueAsString(list));
        // With the event priority set to 9, the Quartz priority becomes 5 − 9 = −4.
        assertEquals(Trigger.DEFAULT_PRIORITY - 9, trigger("toggled").getPriority());

        TestServer.delete("/api/v2/scheduler/deleteEvent/" + id);
        assertFalse(scheduler.checkExists(job));
        assertFalse(TestServer.get("/api/v2/scheduler/getEvents").body().contains("\"toggled\""));
    }

    @Test
    void eventNamesAreUniqueAcrossSchedulerAndDeviceEvents() throws Exception {
        save("unique", "none", "\"time\":\"10:00\"");
        // The name check ignores case and also covers device events created through
        // /api/v2/events.
        assertEquals("\"duplicateEventName\"", save("UNIQUE", "none", "\"time\":\"11:00\""));
        assertEquals("\"duplicateEventName\"", TestServer.post("/api/v2/events",
                "{\"eventName\":\"Unique\",\"eventTrigger\":\"DEVICE_CONNECTED\",\"encoder\":\"e\",\"eventPreset\":\"none\"}").body());
        assertTrue(TestServer.get("/api/v2/getAllEvents").body().contains("\"unique\""));
    }

    @Test
    void eventsLeftWithoutAJobAreDeleted() throws Exception {
        save("zeroInterval", "none", "\"time\":\"00:00\",\"interval\":true");
        // zeroInterval repeats every zero minutes, and offByRearrange is disabled through
        // rearrange rather than the console. The deletes below must remove both from getEvents
        // anyway.
        save("offByRearrange", "none", "\"time\":\"22:00\"");
        List<Map<String, Object>> list = events();
        for (Map<String, Object> event : list) {
            event.computeIfPresent("time", (k, time) -> time.toString().substring(11, 16));
            if ("offByRearrange".equals(event.get("name"))) {
                event.put("state", false);
                event.put("priority", 7);
            }
        }
        TestServer.post("/api/v2/scheduler/rearrangeEvent", new ObjectMapper().writeValueAsString(list));
        for (String name : new String[] { "zeroInterval", "offByRearrange" }) {
            TestServer.delete("/api/v2/scheduler/deleteEvent/" + id(name));
            assertFalse(TestServer.get("/api/v2/scheduler/getEvents").body().contains("\"" + name + "\""), name);
        }
    }
}
