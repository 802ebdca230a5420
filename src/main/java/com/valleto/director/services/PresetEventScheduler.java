package com.valleto.director.services;

import com.valleto.common.domains.CommonDirectorData;
import com.valleto.common.domains.PresetEvent;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.command.CommandRouter;
import com.valleto.director.domains.CloseUnusedTelnetManagers;
import com.valleto.director.domains.RestPresetEvent;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobKey;

/**
 * 
 * Scheduler to execute preset at the time specified in preset events
 *
 */
public class PresetEventScheduler extends DirectorServiceBase {

	// Map between preset event id and job key
	private Map<String, JobKey> eventIdToJobKeyMap = new HashMap<String, JobKey>();

	/**
	 * Key of the database clean job started by saveRetentionDuration, kept so that a new retention
	 * period replaces the running job instead of adding a second one.
	 */
	private JobKey dbCleanJobKey;


	/**
	 * Initialize all preset events: start timers for scheduled preset events and
	 * load the presets of enabled startup events
	 */
	public void initPresetEvents() {
		// Scheduled events get a timer job, while startup events run their preset once, right now.
		// Disabled events (state false) are skipped in both cases.
		List<PresetEvent> events = getDirectorDataService().getAllPresetEvents();
		for (PresetEvent presetEvent : events) {
			if (!presetEvent.isOnStartup()) {
				if (presetEvent.isState()) {
					JobKey jobKey = commonServiceManager.getCommonEventSchedularService().startJob(presetEvent);
					// Only returned keys are recorded, so events without a job are later deleted
					// from data only.
					if (!Utils.checkNullEmpty(jobKey)) {
						eventIdToJobKeyMap.put(Utils.getString(presetEvent.getId()), jobKey);
					}
				}
			} else {
				if (presetEvent.isState()) {
					// A failing startup preset is logged and the loop goes on with the remaining
					// events.
					try {
						CommandRouter.getInstance().parseCommand("preset load " + presetEvent.getPresetName())
								.handle();
					} catch (Exception e) {
						LogManager.logError("Error executing preset on system startup scheduler", e);
					}
				}

			}
		}
		// Started once after all events, whether or not any event exists.
		commonServiceManager.getCommonEventSchedularService()
				.startCloseUnusedTelnetManagersJob(CloseUnusedTelnetManagers.class);

	}

	/**
	 * Delete the particular preset event and returns the whole preset event list
	 * 
	 * @param id preset event id to be removed
	 * @return list of preset events
	 */
	public List<RestPresetEvent> deleteEvent(String id) {
		// A null or empty id deletes nothing but still returns the full list.
		if (!Utils.checkNullEmpty(id)) {
			if (eventIdToJobKeyMap.containsKey(id)) {
				JobKey jobKey = eventIdToJobKeyMap.get(id);
				boolean deleted = commonServiceManager.getCommonEventSchedularService().deleteJob(jobKey);
				// The exception is thrown before the data delete, so the event and its map entry
				// both stay in place.
				if (!deleted) {
					throw new DataException("Error deleting Job");
				}
				getDirectorDataService().deletePresetEvent(id);
				eventIdToJobKeyMap.remove(id);
			} else {
				getDirectorDataService().deletePresetEvent(id);
			}
		}
		return getPresetEventList();
	}

	/**
	 * Recreates quartz jobs for all preset events
	 */
	public void recreateJobs() {
		// Every tracked job is deleted before jobs are started again, and only enabled scheduled
		// events get a new one.
		getDirectorDataService().getAllPresetEvents().forEach(event -> {
			JobKey jobKey = eventIdToJobKeyMap.get(Utils.getString(event.getId()));
			if (!Utils.checkNullEmpty(jobKey)) {
				commonServiceManager.getCommonEventSchedularService().deleteJob(jobKey);
				eventIdToJobKeyMap.remove(Utils.getString(event.getId()));
			}
			if (!event.isOnStartup()) {
				if (event.isState()) {
					JobKey newJobKey = commonServiceManager.getCommonEventSchedularService().startJob(event);
					if (!Utils.checkNullEmpty(newJobKey)) {
						eventIdToJobKeyMap.put(Utils.getString(event.getId()), newJobKey);
					}
				}
			}
		});
	}

	/**
	 * Saves the preset event and returns whole preset event list
	 * 
	 * @param event to be added or changed in list of preset events
	 * @return preset event list
	 */
	public List<RestPresetEvent> saveEvent(PresetEvent event) {
		// Id 0 marks a new event. Its saved copy is not used here; recreateJobs reads all events
		// back from data, which picks up the new one.
		if (event.getId() != 0) {
			if (eventIdToJobKeyMap.containsKey(Utils.getString(event.getId()))) {
				JobKey jobKey = eventIdToJobKeyMap.get(Utils.getString(event.getId()));
				// The old job is removed before saving so a changed time or day does not leave the
				// old trigger running.
				commonServiceManager.getCommonEventSchedularService().deleteJob(jobKey);
				eventIdToJobKeyMap.remove(Utils.getString(event.getId()));
			}
			PresetEvent savedEvent = getDirectorDataService().savePresetEvent(event);

			if (!event.isOnStartup() && event.isState()) {
				JobKey jobKey = commonServiceManager.getCommonEventSchedularService().startJob(savedEvent);
				if (!Utils.checkNullEmpty(jobKey) && event.isState()) {
					eventIdToJobKeyMap.put(Utils.getString(savedEvent.getId()), jobKey);
				} else {
					// With no key returned, the entry is dropped so a later delete does not target
					// the removed job.
					eventIdToJobKeyMap.remove(Utils.getString(savedEvent.getId()));
				}
			}

		} else {
			getDirectorDataService().savePresetEvent(event);
			this.recreateJobs();
		}
		return getPresetEventList();
	}

	/**
	 * Update the priority of preset Events
	 * 
	 * @param list of preset events to be updated
	 */
	public void updatePriorityOfPresetEvent(List<PresetEvent> list) {
		// Every event in list must already exist in data. An unknown id has no saved entry, and
		// getPriority on it throws NullPointerException.
		Map<Long, PresetEvent> savedPresetEventIdMap = new HashMap<Long, PresetEvent>();
		getDirectorDataService().getAllPresetEvents().forEach(event -> savedPresetEventIdMap.put(event.getId(), event));
		list.forEach(presetEvent -> {
			if (!Utils.checkEquals(savedPresetEventIdMap.get(presetEvent.getId()).getPriority(),
					presetEvent.getPriority())) {
				JobKey jobKey = eventIdToJobKeyMap.get(Utils.getString(presetEvent.getId()));
				commonServiceManager.getCommonEventSchedularService().deleteJob(jobKey);
				eventIdToJobKeyMap.remove(Utils.getString(presetEvent.getId()));

				// Jobs are rebuilt only for events whose priority changed. Startup and disabled
				// events lose their job and get none back.
				if (!presetEvent.isOnStartup() && presetEvent.isState()) {
					JobKey newJobKey = commonServiceManager.getCommonEventSchedularService().startJob(presetEvent);
					if (!Utils.checkNullEmpty(newJobKey)) {
						eventIdToJobKeyMap.put(Utils.getString(presetEvent.getId()), newJobKey);
					}
				}
			}
		});

		// The given list is stored as the director's preset events and then persisted.
		CommonDirectorData directorData = getDirectorDataService().getDirectorData();
		directorData.setPresetEvents(list);
		getDirectorDataService().setDirectorData(directorData);
		commonServiceManager.getCommonDirectorDataService().saveData();
	}

	/**
	 * 
	 * @return List of RESTfully Preset Event
	 */
	public List<RestPresetEvent> getPresetEventList() {
		List<RestPresetEvent> list = new ArrayList<RestPresetEvent>();
		for (PresetEvent e : getDirectorDataService().getAllPresetEvents()) {
			list.add(toRestPresetEvent(e));
		}
		return list;
	}

	/**
	 * To separate REST models from internal model
	 * 
	 * @param e Preset Event to be converted to REST version
	 * @return RESTfulized Preset Event
	 */
	private RestPresetEvent toRestPresetEvent(PresetEvent e) {
		RestPresetEvent rest = new RestPresetEvent();
		rest.setId(Utils.getString(e.getId()));
		rest.setName(e.getName());
		rest.setOnStartup(e.isOnStartup());
		if (!Utils.checkNullEmpty(e.getTime())) {
			// "HH:mm" becomes today's local date at that hour and minute. Seconds come from the
			// current clock, since only hour and minute are set. A value like "7:" splits to one
			// part and leaves the time unset.
			if (e.getTime().contains(":")) {
				String time[] = e.getTime().split(":");
				if (time.length > 1) {
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.HOUR_OF_DAY, Utils.getInt(time[0]));
					calendar.set(Calendar.MINUTE, Utils.getInt(time[1]));
					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					rest.setTime(sf.format(calendar.getTime()));
				}
			} else {
				rest.setTime(e.getTime());
			}
		}

		rest.setState(e.isState());
		rest.setInterval(e.isInterval());
		rest.setDays(e.getDays());
		rest.setPresetName(e.getPresetName());
		rest.setPriority(e.getPriority());
		return rest;
	}

	
	/**
	 * Generates an id from the milliseconds elapsed since the start of the current day
	 * @return milliseconds elapsed since the start of the current day
	 */
	public long generateId() {
		// Ranges from 0 to 86,399,999. For example, at 01:00:00.000 local time it returns
		// 3,600,000.
		return System.currentTimeMillis()
				- LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	
	/**
	 * This is the live map; changes through it affect job tracking directly.
	 */
	public Map<String, JobKey> getEventIdToJobKeyMap() {
		return eventIdToJobKeyMap;
	}


	public void setEventIdToJobKeyMap(Map<String, JobKey> eventIdToJobKeyMap) {
		this.eventIdToJobKeyMap = eventIdToJobKeyMap;
	}


	public boolean saveRetentionDuration(int months) {
		try {
			// The period is stored before the job is rescheduled, so a later failure returns false
			// with the new value already saved.
			getConfigService().setValue("dbRetentionPeriod", months + "", true);
			if (dbCleanJobKey != null) {
				// The previous clean job is deleted first so that only one clean job runs.
				commonServiceManager.getCommonEventSchedularService().deleteJob(dbCleanJobKey);
			}
			dbCleanJobKey = commonServiceManager.getCommonEventSchedularService().startDbCleanJob(months);

			return true;
		} catch (Exception e) {
			LogManager.logError("Error in saveRetentionJob", e);
			return false;
		}
	}
}
