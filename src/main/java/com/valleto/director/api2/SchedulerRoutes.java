/*
 * Registers scheduler routes to list preset events, save one with a duplicate-name check for new
 * events, delete by id and reorder priorities. Rearranging returns the refreshed list.
 */
package com.valleto.director.api2;

import static spark.Spark.*;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.domains.PresetEvent;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.util.List;

public class SchedulerRoutes extends ApiBase {

	public SchedulerRoutes() {


		// Created once per route setup and shared across requests. It is needed because a generic
		// List<PresetEvent> cannot be expressed with the Class argument that readJson takes.
		ObjectMapper mapper = new ObjectMapper();

		get("/api/v2/scheduler/getEvents", (req, res) -> {
			LogManager.logInfo("Fetch list of scheduer events");
			return schedulerService.getPresetEventList();
		}, new JsonTransformer());

		post("/api/v2/scheduler/saveEvent", (req, res) -> {
			PresetEvent presetEvent = Utils.readJson(req.body(), PresetEvent.class);
			// Id 0 marks a new event. Only new events are checked for duplicate names, and a clash
			// returns the string "duplicateEventName" instead of saving.
			if (presetEvent.getId() == 0 && allEventService.checkDuplicateEvent(presetEvent.getName()))
				return "duplicateEventName";
			else
				return schedulerService.saveEvent(presetEvent);
		}, new JsonTransformer());

		delete("/api/v2/scheduler/deleteEvent/:id", (req, res) -> schedulerService.deleteEvent(req.params("id")),new JsonTransformer());

		post("/api/v2/scheduler/rearrangeEvent", (req, res) -> {
			// The TypeReference keeps the element type, so each list item is deserialized as a
			// PresetEvent rather than a map.
			List<PresetEvent> events = mapper.readValue(req.body(), new TypeReference<List<PresetEvent>>(){});
			schedulerService.updatePriorityOfPresetEvent(events);
			return schedulerService.getPresetEventList();
		}, new JsonTransformer());
	}
}
