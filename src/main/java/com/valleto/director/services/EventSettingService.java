/*
 * Thin facade over the director data service, reached through serviceManager, for reading and
 * changing event settings; each method forwards its argument and returns the EventSetting that the
 * data service gives back.
 */
package com.valleto.director.services;

import com.valleto.common.domains.Event;
import com.valleto.common.domains.EventSetting;

public class EventSettingService extends DirectorServiceBase {

    public EventSetting getEventSetting() {
        return serviceManager.getDirectorDataService().getEventSettings();
    }

    public EventSetting saveEvent(Event event) {
        return serviceManager.getDirectorDataService().saveEvent(event);
    }

    /**
     * Changes only the repeat-connect flag; the returned EventSetting reflects the stored state
     * afterwards.
     */
    public EventSetting saveRepeatConnect(boolean repeatConnect) {
        return serviceManager.getDirectorDataService().saveRepeatConnect(repeatConnect);
    }

    public EventSetting deleteEvent(String eventId) {
        return serviceManager.getDirectorDataService().deleteEvent(eventId);
    }
}
