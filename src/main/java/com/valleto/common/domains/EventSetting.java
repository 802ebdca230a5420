package com.valleto.common.domains;

import java.util.ArrayList;
import java.util.List;

/**
 * The device events and whether a reconnect repeats them.
 */
public class EventSetting {

    private List<Event> eventList = new ArrayList<>();
    private Boolean repeatConnect = false;

    public List<Event> getEventList() {
        return eventList;
    }

    public void setEventList(List<Event> eventList) {
        this.eventList = eventList;
    }

    public Boolean getRepeatConnect() {
        return repeatConnect;
    }

    public void setRepeatConnect(Boolean repeatConnect) {
        this.repeatConnect = repeatConnect;
    }
}
