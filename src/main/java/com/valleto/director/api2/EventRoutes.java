/*
 * Registers the event endpoints with Spark as soon as an instance is built: reading and saving
 * event settings, listing every event name, switching repeat-connect and deleting an event by id,
 * each handed to the director's event service or the all-events service.
 */
package com.valleto.director.api2;

import com.valleto.common.domains.Event;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.Utils;

import static spark.Spark.get;
import static spark.Spark.post;

public class EventRoutes extends ApiBase{
    public EventRoutes(){
        get("/api/v2/events", (req, res) -> director.getEventService().getEventSetting(), new JsonTransformer());

        post("/api/v2/events", (req, res) -> {
            Event event = Utils.readJson(req.body(), Event.class);
            // The name check runs only when Utils.checkNullEmpty holds for the event id, so an
            // event saved with an id skips it; a duplicate name returns the plain string
            // "duplicateEventName" instead of the save result.
            if (Utils.checkNullEmpty(event.getEventId()) && allEventService.checkDuplicateEvent(event.getEventName())){
                return "duplicateEventName";
            }
            return director.getEventService().saveEvent(event);
        }, new JsonTransformer());

        get("/api/v2/getAllEvents", (req, res) -> allEventService.getAllEventsName(), new JsonTransformer());

        post("/api/v2/events/repeatConnect", (req, res) -> director.getEventService().saveRepeatConnect(Utils.getBoolean(req.body())), new JsonTransformer());

        get("/api/v2/events/deleteEvent/:id", (req, res) -> director.getEventService().deleteEvent(req.params("id")), new JsonTransformer());
    }
}
