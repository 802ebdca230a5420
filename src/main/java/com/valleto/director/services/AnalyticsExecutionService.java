/*
 * Records analytic events in a database through the DatabaseAccess singleton and removes old ones.
 * init prepares the database and then logs a SYSTEM_START event, so it has to run before any other
 * event is inserted. createEvent stamps each event with the current epoch milliseconds and fills
 * it from the source and destination Device properties. createAnalyticsEvent stores an event the
 * caller already built, after stamping its time. clearData deletes REPORT rows older than a given
 * number of months and passes the same cutoff to the ControlUI analytics service.
 */
package com.valleto.director.services;

import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.controlui.ControlUIExecutionService;
import com.valleto.director.analytics.DatabaseAccess;
import com.valleto.director.domains.AnalyticEvent;
import com.valleto.director.domains.Device;
import com.valleto.director.enums.AnalyticEventType;
import com.valleto.director.enums.DisplayStatus;

import java.sql.Timestamp;
import java.time.LocalDateTime;

public class AnalyticsExecutionService extends ControlUIExecutionService {

	/**
	 * The database is initialised before the first insert, and the start event carries no device
	 * and no command.
	 */
	public void init() {
		DatabaseAccess.getInstance().initDatabase();
		createEvent(AnalyticEventType.SYSTEM_START, null, null);
	}

	public void  clearData(int months) {
		LocalDateTime ldt = LocalDateTime.now();
		// The cutoff is local "now" minus the given months, turned into epoch milliseconds in the
		// default time zone; months = 0 removes every row dated before this moment.
		ldt = ldt.minusMonths(months);
		long time = Timestamp.valueOf(ldt).getTime();

		String query = "DELETE  from REPORT where DATETIME < ?";
		// The cutoff is bound as its decimal string, not as a number.
		int count = DatabaseAccess.getInstance().update(query, new Object[]{Long.toString(time)});
		LogManager.logInfo("Executing clearDb with query :"+query+" and time:"+time+" returned "+count);
		DirectorServiceManager.getInstance().getControlUIAnalyticsService().clearData(time);
	}

	public void createEvent(AnalyticEventType eventType, Device device, String cmd) {
		// Encoders become the event's source and every other device its destination; a null device
		// gives an event with neither.
		if (device != null) {
			if (device.isEncoder()) {
				createEvent(eventType, device, null, cmd );
			} else {
				createEvent(eventType, null, device, cmd );
			}
		} else {
			createEvent(eventType, null, null, cmd );
		}
	}

	public void createEvent(AnalyticEventType eventType, Device source, Device destination, String cmd) {
		AnalyticEvent event = new AnalyticEvent();

		event.setDatetime(System.currentTimeMillis());
		event.setType(eventType.toString());

		if (source != null) {
			event.setSource(source.getName());
			event.setSourceMac(source.getMacAddress());
			event.setSourceVideoDetected(source.getDisplayStatus() == DisplayStatus.SOURCE_AVAILABLE);
			event.setSourceScalerFrameRateConverter(source.getFrameConverter());
			event.setSourceVideoScanMode(source.getVideoFormat());

			// Resolution is parsed only when it is non-empty and not "Original", and it must have
			// three "x"-separated parts: "1920x1080x60" sets 1920, 1080 and 60, while "1920x1080"
			// splits into 2 parts and leaves all three fields unset.
			if (!Utils.checkNullEmpty(source.getResolution()) && !Utils.checkEquals(source.getResolution(), "Original")) {
				String[] arr = source.getResolution().split("x");
				if (arr.length == 3) {
					event.setSourceVideoWidth(Utils.getInt(arr[0]));
					event.setSourceVideoHeight(Utils.getInt(arr[1]));
					event.setSourceVideoStatusFps(Utils.getInt(arr[2]));
				}
			}
		}

		if (destination != null) {
			event.setDestination(destination.getName());
			event.setDestinationMac(destination.getMacAddress());
			event.setDestinationDisplayDetected(
					destination.getDisplayStatus() == DisplayStatus.MONITOR_CONNECTED);
			event.setDestinationDeviceStatus(
					String.valueOf(destination.getStatus()));
			event.setDestinationAnalogAudioOutputSignalSource(
					destination.getAudioSource() != null ? destination.getAudioSource().toString() : null);
			if (!Utils.checkNullEmpty(destination.getResolution()) && !Utils.checkEquals(destination.getResolution(), "Original")) {
				String[] arr = destination.getResolution().split("x");
				if (arr.length == 3) {
					event.setDestinationVideoStatusWidth(Utils.getInt(arr[0]));
					event.setDestinationVideoStatusHeight(Utils.getInt(arr[1]));
					event.setDestinationVideoFps(Utils.getInt(arr[2]));
				}
			}
			event.setDestinationVideoStatusMode(destination.getVideoFormat());
		}
		event.setCommand(cmd);
		// The log key is the source MAC, else the destination MAC, else an empty string.
		LogManager.logDebug(String.format("Create Analytics Event: %s %s",
				(event.getSourceMac() != null) ? event.getSourceMac() : ((event.getDestinationMac() != null) ? event.getDestinationMac() : ""), event.getType()));
		DatabaseAccess.getInstance().insertEvent(event);
	}

	public void createAnalyticsEvent(AnalyticEvent event) {
		LogManager.logDebug(String.format("Create Analytics Event: %s %s",
				(event.getSourceMac() != null) ? event.getSourceMac() : ((event.getDestinationMac() != null) ? event.getDestinationMac() : ""), event.getType()));
		// Any datetime the caller set is overwritten with the current time.
		event.setDatetime(System.currentTimeMillis());
		DatabaseAccess.getInstance().insertEvent(event);
	}
}
