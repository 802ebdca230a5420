/*
 * Merges preset events and the configured event list into one name-keyed map, and answers
 * duplicate checks and name listings from that view, rebuilding it on each call.
 */
package com.valleto.director.services;

import com.valleto.common.domains.AllEvents;
import com.valleto.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventRegistry extends DirectorServiceBase {
	
	protected DirectorServiceManager serviceManager = DirectorServiceManager.getInstance();

	public HashMap<String, AllEvents> getAllevents() {
		HashMap<String,AllEvents>nameAndTypeOfEventMap= new HashMap<String,AllEvents>();
		getDirectorDataService().getAllPresetEvents().forEach(presetEvent->{nameAndTypeOfEventMap.put(presetEvent.getName(), presetEvent);});
		// Configured events are put after presets, so an identical name keeps the configured
		// entry.
		serviceManager.getEventService().getEventSetting().getEventList().forEach(event->{nameAndTypeOfEventMap.put(event.getEventName(), event);});
		
		return nameAndTypeOfEventMap;
	}

	public boolean checkDuplicateEvent(String eventName) {
		HashMap<String, AllEvents> nameAndTypeOfEventMap = getAllevents();
		for(Map.Entry<String, AllEvents> entry:nameAndTypeOfEventMap.entrySet()){
			// Comparison ignores case: checking Alarm against a stored alarm returns true.
			if(Utils.checkEqualsIgnoreNullAndCase(entry.getKey(), eventName)) {
				return true;
			}
		}
		return false;
		
	}

	public List<String> getAllEventsName() {
		List<String> allEventName = new ArrayList<String>();
		HashMap<String, AllEvents> nameAndTypeOfEventMap = getAllevents();
		for(Map.Entry<String, AllEvents> entry:nameAndTypeOfEventMap.entrySet()){
				allEventName.add(entry.getKey());
			}
		return allEventName;
	}

}
