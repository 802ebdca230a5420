/*
 * Covers device events: HTTP save, update by id, toggling through console get/set state, and
 * deletion. A save that carries eventId replaces the stored event.
 */
package com.valleto.director.presets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valleto.director.TestServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeviceEventsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void deviceEventsAreSavedToggledAndDeleted() throws Exception {
        String saved = TestServer.post("/api/v2/events", "{\"eventName\":\"onConnect\",\"eventTrigger\":\"DEVICE_CONNECTED\","
                + "\"encoder\":\"enc1\",\"eventDelay\":5,\"eventPreset\":\"p\"}").body();
        // The id is taken from the save reply, with the regex anchored on the onConnect name that
        // follows it.
        String id = saved.replaceAll(".*\"eventId\":\"([^\"]+)\",\"eventName\":\"onConnect\".*", "$1");
        // Reposting with the same eventId replaces the trigger and delay, so DEVICE_CONNECTED no
        // longer appears afterwards.
        TestServer.post("/api/v2/events", "{\"eventId\":\"" + id + "\",\"eventName\":\"onConnect\",\"eventTrigger\":\"DEVICE_DISCONNECTED\","
                + "\"encoder\":\"enc1\",\"eventDelay\":2,\"eventPreset\":\"p\"}");
        // The repeatConnect flag is posted as a bare "true", and the reply ends with the stored
        // flag.
        assertTrue(TestServer.post("/api/v2/events/repeatConnect", "true").body().endsWith("\"repeatConnect\":true}"));
        String events = TestServer.get("/api/v2/events").body();
        assertTrue(events.contains("\"eventId\":\"" + id + "\",\"eventName\":\"onConnect\",\"eventTrigger\":\"DEVICE_DISCONNECTED\""), events);
        assertFalse(events.contains("DEVICE_CONNECTED"));

        // Console lookup ignores case in the event name here, and below in the verb "GET".
        assertEquals("get events success enabled", TestServer.console("get events onconnect state"));
        assertEquals("set events state success", TestServer.console("set events onConnect state disabled"));
        assertTrue(TestServer.get("/api/v2/events").body().contains("\"state\":false"));
        // Leaving out the "state" keyword answers incomplete.
        assertEquals("get events error [incomplete]", TestServer.console("get events onConnect"));
        assertEquals("get events success disabled", TestServer.console("GET events onConnect state"));

        // The delete route is a GET whose reply no longer lists the event.
        assertFalse(TestServer.get("/api/v2/events/deleteEvent/" + id).body().contains("onConnect"));
        assertFalse(TestServer.get("/api/v2/getAllEvents").body().contains("onConnect"));
    }
}
