/*
 * Handles get events and set events, reading or changing the enabled state of a named event.
 * validate finds the event and stores it in the event field, and executeCommand reads that field,
 * so validate must run before the state is read or written. Preset events are saved through the
 * scheduler service and other events through the event service.
 */
package com.valleto.director.command;

import com.valleto.common.domains.AllEvents;
import com.valleto.common.domains.Event;
import com.valleto.common.domains.PresetEvent;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.Utils;

import java.util.Arrays;
import java.util.Map;

public class EventCommandHandler extends DirectorCommandBase{

	AllEvents event = null;
	@Override
	public String executeCommand() {

		// The base handle() runs validate() first; an unknown event is thrown there as a complete
		// error reply, which handle() returns.
		try {
			for (int i = 0; i < tokens.length; i++) {
				// Lower-casing here lets tokens[4] be compared exactly with "enabled" and puts the
				// reply in lower case.
				tokens[i] = tokens[i].toLowerCase();
			}

			String responseString = "";
			String validateStr = validate();
			if(!Utils.checkNullEmpty(validateStr)) {
				return validateStr;
			}

			if(command.toLowerCase().startsWith("get events")) {
				if(event instanceof PresetEvent) {
					responseString = String.format("%s %s success %s", tokens[0], tokens[1], Utils.checkEquals(((PresetEvent)event).isState(), true) ? "enabled" : "disabled");
				} else{
					responseString = String.format("%s %s success %s", tokens[0], tokens[1], Utils.checkEquals(((Event)event).isState(), true) ? "enabled" : "disabled");
				}
			} else {
				if(event instanceof PresetEvent) {
					// Saves only when the requested state differs from the current one; either way
					// "set events Sunrise state Enabled" replies "set events state success".
					if (!Utils.checkEquals(((PresetEvent) event).isState(), Utils.checkEquals(tokens[4], "enabled"))) {
						((PresetEvent) event).setState(Utils.checkEquals(tokens[4], "enabled"));
						serviceManager.getSchedulerService().saveEvent((PresetEvent) event);
					}
					responseString = String.format("%s %s %s success", tokens[0], tokens[1],
						tokens[3]);
				} else {
					if( (!Utils.checkEquals(((Event)event).isState(), Utils.checkEquals(tokens[4], "enabled")))) {
						((Event)event).setState(Utils.checkEquals(tokens[4], "enabled"));
						serviceManager.getEventService().saveEvent((Event) event);
					}
					responseString = String.format("%s %s %s success", tokens[0], tokens[1],
						tokens[3]);
				}
			}
			return responseString;
		} catch (DataException ex) {
			return String.format("%s %s error [%s]", tokens[0], tokens[1], ex.getMessage());
		}
	}

	@Override
	public String validate() {

		// A get needs exactly 4 tokens (get events name state) and a set exactly 5 (set events
		// name state enabled|disabled); a wrong count returns an incomplete reply before the
		// lookup.
		String valueStr = null;
		if(Utils.checkEqualsIgnoreNullAndCase(tokens[0], "get")) {
			if(tokens.length != 4) {
				valueStr = "get events error [incomplete]";
				return valueStr;
			}
		}
		else
			if(Utils.checkEqualsIgnoreNullAndCase(tokens[0], "set")) {
				if(tokens.length != 5) {
					valueStr = "set events error [incomplete]";
					return valueStr;
				}
			}
		Map<String , AllEvents> eventsByName = serviceManager.getAllEventService().getAllevents();
		event = null;
		// Event names match case-insensitively; if several keys match, the last one in map order
		// wins.
		for (Map.Entry<String, AllEvents> entry : eventsByName.entrySet()) {
			if (Utils.checkEqualsIgnoreNullAndCase(tokens[2], entry.getKey())) {
				event = entry.getValue();
			}
		}
		if(Utils.checkNullEmpty(event)) {
			throw new DataException(String.format("%s %s error [event '%s' not found]", tokens[0], tokens[1], tokens[2]));
		}
		if(!Utils.checkEqualsIgnoreNullAndCase(tokens[3], "state")) {
			valueStr = "set events error [invalid parameters]";
		} else if(!tokens[0].equalsIgnoreCase("get") && !Arrays.asList("enabled", "disabled").contains(tokens[4].toLowerCase())) {
			valueStr = "set events error [invalid parameters]";
		}
		return valueStr;
	}
}
