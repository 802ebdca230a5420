/*
 * A mutable holder for one device event. New events start with state true and an eventDelay of 0.
 * No setter checks its value; eventTrigger, encoder and eventPreset are stored as given.
 */
package com.valleto.common.domains;

/**
 * A device event: runs a preset when an encoder connects or disconnects.
 */
public class Event extends AllEvents {

    private String eventId;
    private String eventName;
    private String eventTrigger;
    private String encoder;
    /**
     * An int that defaults to 0. Its unit is not set here, and negative values are accepted.
     */
    private int eventDelay;
    private String eventPreset;
    /**
     * Defaults to true, so a newly built or deserialized event that omits it has state true.
     */
    private boolean state = true;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventTrigger() {
        return eventTrigger;
    }

    public void setEventTrigger(String eventTrigger) {
        this.eventTrigger = eventTrigger;
    }

    public String getEncoder() {
        return encoder;
    }

    public void setEncoder(String encoder) {
        this.encoder = encoder;
    }

    public int getEventDelay() {
        return eventDelay;
    }

    public void setEventDelay(int eventDelay) {
        this.eventDelay = eventDelay;
    }

    public String getEventPreset() {
        return eventPreset;
    }

    public void setEventPreset(String eventPreset) {
        this.eventPreset = eventPreset;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
