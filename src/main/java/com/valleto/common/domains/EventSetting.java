package com.valleto.common.domains;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device events and whether a reconnect repeats them. The list is read by notification
 * threads while the API changes it, so each change makes a new copy.
 */
public class EventSetting {

    private List<Event> eventList = new CopyOnWriteArrayList<>();
    private Boolean repeatConnect = false;

    public List<Event> getEventList() {
        return eventList;
    }

    public void setEventList(List<Event> eventList) {
        this.eventList = new CopyOnWriteArrayList<>(eventList);
    }

    public Boolean getRepeatConnect() {
        return repeatConnect;
    }

    public void setRepeatConnect(Boolean repeatConnect) {
        this.repeatConnect = repeatConnect;
    }
}
