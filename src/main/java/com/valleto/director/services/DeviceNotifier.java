/*
 * Each call of generateNotifications compares every device's current display and connection status
 * with the value recorded for its MAC address on the previous call, and turns each transition into
 * console notify commands, analytic events, notification emails and, for encoder source changes,
 * configured event actions. The two status maps are the only memory between calls, so the first
 * call for a device records its state without sending commands. triggerEventActions coordinates
 * delayed work through three static maps and FutureTasks run on the manager's thread executor: a
 * disconnect timer, an off-to-on window and a preset run, all of which a later reconnect can
 * cancel. Console commands leave through sendCommand asynchronously; notifySerialData forwards
 * serial data by the same path.
 */
package com.valleto.director.services;

import com.valleto.common.domains.Event;
import com.valleto.common.domains.EventSetting;
import com.valleto.common.enums.NotificationType;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.command.ConsoleServer;
import com.valleto.director.domains.Device;
import com.valleto.director.enums.AnalyticEventType;
import com.valleto.director.enums.DeviceStatus;
import com.valleto.director.enums.DisplayStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * <p> Responsible for processing the device state and change information
 * as well as generating the appropriate notification commands. Tracks 
 * the previous state in order to detect changes.</p>
 */
public class DeviceNotifier extends DirectorServiceBase {
	/**
	 * Last display status seen per MAC address; a null result from put means the device is being
	 * seen for the first time.
	 */
	private Map<String, DisplayStatus> displayStatusMap = Collections.synchronizedMap(new HashMap<String, DisplayStatus>());
	/**
	 * Last connection status seen per MAC address, used only to detect the move into a failure
	 * state for the disconnect email.
	 */
	private Map<String, DeviceStatus> deviceStatusMap = Collections.synchronizedMap(new HashMap<String, DeviceStatus>());
	/**
	 * Command templates take the device name and then a value; with a boolean, a device named
	 * Lobby gives "notify network Lobby true".
	 */
	private static final String networkFormat = "notify network %s %s";
	private static final String displayFormat = "notify display %s %s";
	private static final String sourceFormat = "notify source %s %s";
	/**
	 * The serial template wraps the data in double quotes, so data abc from Wall1 gives notify
	 * serial Wall1 "abc".
	 */
	private static final String serialFormat = "notify serial %s \"%s\"";

	/**
	 * <p> Iterates over the current set of devices and compares each with
	 * its previous status to determine what notification commands to send to
	 * the console server.</p>
	 */
	public void generateNotifications() {
		// Create a copy of the device list data
		List<Device> devices = new ArrayList<Device>(getDataService().getDevices());
                
		// iterate over a copy list to avoid sync issues
		for (Device device : devices) {
			// The MAC address, not the name, keys both status maps, so renaming a device does not
			// reset its history.
			String macAddress = device.getMacAddress();

			// Compare new and old status information to 
			// determine if there is processing to be done
			DisplayStatus displayStatus = device.getDisplayStatus();
			// put returns the earlier status in the same step, so of two threads passing at once
			// only one sees a change.
			DisplayStatus earlierDisplayStatus = displayStatusMap.put(macAddress, displayStatus);

			// Device status is recorded on every pass, even when no email is sent, so the next
			// pass compares against this value.
			DeviceStatus deviceStatus = device.getStatus();
			DeviceStatus earlierDeviceStatus = deviceStatusMap.put(macAddress, deviceStatus);

			// Mails only on a move from a non-failure status into DISCONNECTED, OUT_OF_RANGE or
			// ERROR: STREAMING to ERROR mails, ERROR to DISCONNECTED does not, and a first
			// sighting (null) never mails.
			if ((earlierDeviceStatus != null)
					&& (earlierDeviceStatus != DeviceStatus.DISCONNECTED)
					&& (earlierDeviceStatus != DeviceStatus.OUT_OF_RANGE)
					&& (earlierDeviceStatus != DeviceStatus.ERROR)
					&& ((deviceStatus == DeviceStatus.DISCONNECTED)
							|| (deviceStatus == DeviceStatus.OUT_OF_RANGE)
							|| (deviceStatus == DeviceStatus.ERROR))) {

				// The message text is looked up through the language service and the device name
				// is filled in only when this notification type is enabled.
				if (serviceManager.getNotificationMailService().isNotificationEnabled(NotificationType.DEVICE_DISCONNECTED)) {
					String message = String.format(getLanguageService().getString("Endpoint %s is disconnected from the network."), device.getName());
					serviceManager.getNotificationMailService().processNotification(NotificationType.DEVICE_DISCONNECTED, null, device,  message);
				}
			}

			// The branches form one else-if chain, so at most one command goes out per device per
			// call and network changes win; a decoder going from MONITOR_CONNECTED to DISCONNECTED
			// gets network false, not display false.
			if (earlierDisplayStatus != null) {
				// Device was previously communicating
				if (((earlierDisplayStatus == DisplayStatus.DISCONNECTED)
						|| (earlierDisplayStatus == DisplayStatus.OUT_OF_RANGE)
						|| (earlierDisplayStatus == DisplayStatus.ERROR))
						&& (displayStatus == DisplayStatus.CONNECTED)) {
					// Each branch records the analytic event before queuing the command, and both
					// carry the same text.
					String eventText = String.format(networkFormat, device.getName(), true);
					createAnalyticEvent(AnalyticEventType.NETWORK_TRUE,device, eventText);
					sendCommand(eventText);
				} else if (((earlierDisplayStatus != DisplayStatus.DISCONNECTED)
						&& (earlierDisplayStatus != DisplayStatus.OUT_OF_RANGE)
						&& (earlierDisplayStatus != DisplayStatus.ERROR))
						&& ((displayStatus == DisplayStatus.DISCONNECTED)
								|| (displayStatus == DisplayStatus.OUT_OF_RANGE)
								|| (displayStatus == DisplayStatus.ERROR))) {
					String eventText = String.format(networkFormat, device.getName(), false);
					createAnalyticEvent(AnalyticEventType.NETWORK_FALSE,device, eventText);
					sendCommand(eventText);
				} else if (device.isDecoder()
						&& (earlierDisplayStatus != DisplayStatus.MONITOR_CONNECTED)
						&& (displayStatus == DisplayStatus.MONITOR_CONNECTED)) {
					// Display transitions apply only to decoders, source transitions below only to
					// encoders.
					String eventText = String.format(displayFormat, device.getName(), true);
					createAnalyticEvent(AnalyticEventType.DISPLAY_TRUE,device, eventText);
					sendCommand(eventText);
				} else if (device.isDecoder()
						&& (earlierDisplayStatus == DisplayStatus.MONITOR_CONNECTED)
						&& (displayStatus != DisplayStatus.MONITOR_CONNECTED)) {
					String eventText = String.format(displayFormat, device.getName(), false);
					createAnalyticEvent(AnalyticEventType.DISPLAY_FALSE,device, eventText);
					sendCommand(eventText);
					// The display-loss email is limited to devices whose connection status is
					// STREAMING or STOPPED at this moment.
					if (deviceStatus == DeviceStatus.STREAMING
							|| deviceStatus == DeviceStatus.STOPPED) {
						LogManager.logDebug("Display loss notification email, Device Name: " + device.getName() + ", DisplayStatus: " + displayStatus);
						if (serviceManager.getNotificationMailService().isNotificationEnabled(NotificationType.DISPLAY_LOSS)) {
							String message = String.format(getLanguageService().getString("Endpoint %s has lost display."), device.getName());
							serviceManager.getNotificationMailService().processNotification(NotificationType.DISPLAY_LOSS, null, device, message);
						}
					}
				} else if (device.isEncoder()
						&& (earlierDisplayStatus != DisplayStatus.SOURCE_AVAILABLE)
						&& (displayStatus == DisplayStatus.SOURCE_AVAILABLE)) {
					String eventText = String.format(sourceFormat, device.getName(), true);
					createAnalyticEvent(AnalyticEventType.SOURCE_TRUE,device, eventText);
					sendCommand(eventText);
					// triggerEventActions runs on the calling thread and can wait inside its
					// connect path, holding up the rest of this loop.
					LogManager.logInfo("Device Source Connected event");
					triggerEventActions(NotificationType.DEVICE_CONNECTED, device);
				} else if (device.isEncoder()
						&& (earlierDisplayStatus == DisplayStatus.SOURCE_AVAILABLE)
						&& (displayStatus != DisplayStatus.SOURCE_AVAILABLE)) {
					String eventText = String.format(sourceFormat, device.getName(), false);
					createAnalyticEvent(AnalyticEventType.SOURCE_FALSE,device, eventText);
					sendCommand(eventText);
					if (deviceStatus == DeviceStatus.STREAMING
							|| deviceStatus == DeviceStatus.STOPPED) {
						LogManager.logDebug("Video loss notification email, Device Name: " + device.getName() + ", DisplayStatus: " + displayStatus);
						if (serviceManager.getNotificationMailService().isNotificationEnabled(NotificationType.VIDEO_LOSS)) {
							String message = String.format(getLanguageService().getString("Endpoint %s has lost video."), device.getName());
							serviceManager.getNotificationMailService().processNotification(NotificationType.VIDEO_LOSS, null, device, message);
						}
					}
					LogManager.logInfo("Device Source Disconnected event");
					triggerEventActions(NotificationType.DEVICE_DISCONNECTED, device);
				}
			} else {
				// Device was not previously communicating
				if (device.isDecoder()
						&& (displayStatus == DisplayStatus.MONITOR_CONNECTED)) {
					// On a first sighting only the analytic event is recorded to capture the
					// starting state; no console command is sent.
					String eventText = String.format(displayFormat, device.getName(), true);
					createAnalyticEvent(AnalyticEventType.DISPLAY_TRUE,device, eventText);
				} else if (device.isDecoder()
						&& (displayStatus != DisplayStatus.MONITOR_CONNECTED)) {
					String eventText = String.format(displayFormat, device.getName(), false);
					createAnalyticEvent(AnalyticEventType.DISPLAY_FALSE,device, eventText);
				} else if (device.isEncoder()
						&& (displayStatus == DisplayStatus.SOURCE_AVAILABLE)) {
					String eventText = String.format(sourceFormat, device.getName(), true);
					createAnalyticEvent(AnalyticEventType.SOURCE_TRUE,device, eventText);
				} else if (device.isEncoder()
						&& (displayStatus != DisplayStatus.SOURCE_AVAILABLE)) {
					String eventText = String.format(sourceFormat, device.getName(), false);
					createAnalyticEvent(AnalyticEventType.SOURCE_FALSE,device, eventText);
				}
			}
		}
	}
	
	/**
	 * True for MONITOR_CONNECTED or SOURCE_AVAILABLE, so the same check covers decoders and
	 * encoders; it reads the device fresh from the data service each time, not the caller's copy.
	 */
	private static boolean isDisplayActive(String deviceMac){
		Device device = DirectorServiceManager.getInstance().getDataService().getDeviceByMacAddress(deviceMac);
		return (device.getDisplayStatus().equals(DisplayStatus.MONITOR_CONNECTED) ||device.getDisplayStatus().equals(DisplayStatus.SOURCE_AVAILABLE));
	}
	
	/**
	 * Keyed by plain MAC; true from the start of an off-to-on sequence until its preset run
	 * returns.
	 */
	public static Map<String, Boolean> eventDeviceMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
	/**
	 * Keyed by MAC plus ":disconnectToOffDelay" or ":OffToOnDelay"; true while that timer is
	 * pending.
	 */
	public static Map<String, Boolean> eventDeviceDelayMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
	/**
	 * Holds the futures under the same keys plus ":preset" so that a reconnect can find and cancel
	 * them.
	 */
	public static Map<String,  FutureTask<String>> eventThreadMap = Collections.synchronizedMap(new HashMap<String,  FutureTask<String>>());
	
	/**
	 * Acts on each enabled event whose encoder name matches the device name and whose trigger text
	 * equals the notification type's name, so several matching events each run their own sequence.
	 */
	private static void triggerEventActions(final NotificationType eventType, final Device deviceSummary) {
		LogManager.logInfo("Event Type : " + eventType);
		final EventSetting eventSetting = DirectorServiceManager.getInstance().getEventService().getEventSetting();
		  // Without event settings there is nothing to match, so the method returns before
		  // building any task.
		  if (Utils.checkNullEmpty(eventSetting)) {
		   return;
		  }
		  LogManager.logInfo("Found Event Settings");
		  List<Event> eventList = eventSetting.getEventList();
		  LogManager.logInfo("Found Events count : " + (eventList == null ? 0 : eventList.size()));
		  // Read once and applied to every matching event when a reconnect aborts a pending
		  // disconnect.
		  Boolean repeatConnect = eventSetting.getRepeatConnect();
		  if (Utils.checkNullEmpty(eventList) || eventList.isEmpty()) {
		   return;
		  }
		  LogManager.logInfo("Found Events list is not empty.");

		  for (final Event event : eventList) {
		if (!event.isState()) {
		    continue;
		   }
		   
		   LogManager.logInfo("Event -  " + event.getEventName() + ", Type : " + event.getEventTrigger() + ", Encoder - " + event.getEncoder());
		
		   if (Utils.checkEqualsIgnoreNullAndCase(deviceSummary.getName(), event.getEncoder()) && event.getEventTrigger().equals(eventType.toString())) {
		    LogManager.logInfo("Event Matched -" + event.getEventName() + " type : " + event.getEventTrigger() + " encoder - " + event.getEncoder());
		    
		    // Three tasks are built for every matched event, but only the ones the branches below
		    // start ever run.
		    FutureTask<String> offOnfuture = new FutureTask<String>(new Callable<String>(){
		     @Override
		     public String call() throws InterruptedException {
		      LogManager.logInfo("OffOnDelay started");
		      // The off-to-on window uses the event delay in seconds: a delay of 2 waits 2000 ms.
		      Thread.sleep(event.getEventDelay() * 1000);
		      LogManager.logInfo("OffOnDelay end");
		      eventDeviceDelayMap.put(deviceSummary.getMacAddress() + ":OffToOnDelay", false);
		      eventThreadMap.remove( deviceSummary.getMacAddress() + ":OffToOnDelay");
		      return "offOnfuture";
		     }
		    
		    });
		    
		    // Clears the plain-MAC flag only after the preset returns, which is what the connect
		    // path checks before running its own preset.
		    FutureTask<String> presetFuture = new FutureTask<String>(new Callable<String>(){
		     @Override
		     public String call() throws InterruptedException {
		      LogManager.logInfo("Preset excution started");
		      DirectorServiceManager.getInstance().getPresetsService().execute(event.getEventPreset());
		      eventDeviceMap.put(deviceSummary.getMacAddress(), false);
		      return "presetFuture";
		     }
		    });
		    FutureTask<String> disconnectFuture = new FutureTask<String>(new Callable<String>(){
		     @Override
		     public String call() throws InterruptedException {
		      LogManager.logInfo("disconnectToOffDelay started");
		      // The disconnect timer reads the same delay as minutes: a delay of 2 waits 120000
		      // ms.
		      Thread.sleep(event.getEventDelay() * 60000);
		      LogManager.logInfo("disconnectToOffDelay end");
		      eventDeviceDelayMap.put(deviceSummary.getMacAddress() + ":disconnectToOffDelay", false);
		      eventThreadMap.remove(deviceSummary.getMacAddress() + ":disconnectToOffDelay");
		      // Reached only if the sleep was not interrupted; a cancel(true) during the sleep
		      // ends call with InterruptedException before this point.
		      if (!isDisplayActive(deviceSummary.getMacAddress())) {
		       // Flags and futures are stored before the tasks start, so a reconnect arriving at
		       // once already finds them and can cancel them.
		       eventDeviceDelayMap.put(deviceSummary.getMacAddress() + ":OffToOnDelay", true);
		       eventThreadMap.put(deviceSummary.getMacAddress() + ":OffToOnDelay", offOnfuture);
		       eventDeviceMap.put(deviceSummary.getMacAddress(), true);
		       DirectorServiceManager.getInstance().getThreadExecutor().execute(offOnfuture);
		       eventThreadMap.put(deviceSummary.getMacAddress() + ":preset", presetFuture);
		       DirectorServiceManager.getInstance().getThreadExecutor().execute(presetFuture);
		      }
		      return "disconnectFuture";
		     }
		    });
		 
		    if (eventType.equals(NotificationType.DEVICE_DISCONNECTED)) {
		        LogManager.logInfo("Device Source disconnect started");
		     // The future is registered and its flag set before execute, so the flag is already
		     // true when the task begins.
		     eventThreadMap.put(deviceSummary.getMacAddress() + ":disconnectToOffDelay", disconnectFuture);
		     eventDeviceDelayMap.put(deviceSummary.getMacAddress() + ":disconnectToOffDelay", true);
		     DirectorServiceManager.getInstance().getThreadExecutor().execute(disconnectFuture);
		    } else if (eventType.equals(NotificationType.DEVICE_CONNECTED)) {
		        LogManager.logInfo("Device Source connect started");
		    
		    	// A pending disconnect timer means the source came back inside the delay, so the
		    	// whole disconnect sequence is torn down.
		    	if (eventDeviceDelayMap.containsKey(deviceSummary.getMacAddress() + ":disconnectToOffDelay") && eventDeviceDelayMap.get(deviceSummary.getMacAddress() + ":disconnectToOffDelay")) {
				    	   LogManager.logInfo("Aborting Source Disconnect");
		    	   eventDeviceDelayMap.put(deviceSummary.getMacAddress() + ":disconnectToOffDelay", false);
		    	   if (eventThreadMap.containsKey(deviceSummary.getMacAddress() + ":disconnectToOffDelay")) {
		    	    // cancel(true) interrupts a task that is sleeping or running; one that already
		    	    // finished is left as it was.
		    	    eventThreadMap.get(deviceSummary.getMacAddress() + ":disconnectToOffDelay").cancel(true);
		    	   }
		      if (eventThreadMap.containsKey(deviceSummary.getMacAddress() + ":OffToOnDelay")) {
		       eventThreadMap.get(deviceSummary.getMacAddress() + ":OffToOnDelay").cancel(true);
		      }
		      if (eventThreadMap.containsKey(deviceSummary.getMacAddress() + ":preset")) {
		       eventThreadMap.get(deviceSummary.getMacAddress() + ":preset").cancel(true);
		      }
		      // With repeatConnect set, the preset runs here on the calling thread rather than
		      // through the executor.
		      if(repeatConnect){
		       DirectorServiceManager.getInstance().getPresetsService().execute(event.getEventPreset());
		      }
				    	} else {
		      // No disconnect timer was pending, so the preset runs once the off-to-on window has
		      // closed and the display is active.
		      LogManager.logInfo("Device Delay Map : " + eventDeviceDelayMap);
		      // Because && binds tighter than ||, the loop continues while the off-to-on flag is
		      // true or the display is inactive, rechecking without a pause on the calling thread.
		      while (eventDeviceDelayMap.containsKey(deviceSummary.getMacAddress() + ":OffToOnDelay") && eventDeviceDelayMap.get(deviceSummary.getMacAddress() + ":OffToOnDelay") || !isDisplayActive(deviceSummary.getMacAddress())) {
		       // wait until the off-to-on delay has passed and the display is active
		      }
		      // A true flag means the presetFuture from the off-to-on sequence has not returned
		      // yet, so running the preset here would run it twice.
		      if (eventDeviceMap.containsKey(deviceSummary.getMacAddress()) && eventDeviceMap.get(deviceSummary.getMacAddress())) {
		       // Already in execution for Off to ON delay with preset true
		      } else {
		         LogManager.logInfo("Preset excution started");
		       DirectorServiceManager.getInstance().getPresetsService().execute(event.getEventPreset());
		      }
		     }

		    } 
				
		   }
		  }
		 
		 }
	
	/**
	 * <p> Notifies UI modules of serial data received from a specified device</p>
	 * 
	 * @param macAddress - The MAC address of the device from which the
	 * serial data was received.
	 * 
	 * @param data - The serial data received
	 */
	public void notifySerialData(String macAddress, String data) {
		// Empty data and unknown MAC addresses send nothing.
		if (!Utils.checkNullEmpty(data)) {
			Device device = getDataService().getDeviceByMacAddress(macAddress);
			if (device != null) {
				sendCommand(String.format(serialFormat, device.getName(), data));
			}
		}
	}
	
	/**
	 * <p> Sends a formatted command string, usually a notification,
	 * through the console server.</p>
	 * 
	 * @param notification - The formatted notification string to send
	 */
	private void sendCommand(final String notification) {
		// Returns at once; the command is sent on an executor thread after a 200 ms pause, so
		// callers never wait on the console server.
		LogManager.logDebug(notification);
		serviceManager.getThreadExecutor().execute(() -> {
			// short pause before the notification is sent
			Utils.threadSleep(200);
			ConsoleServer.getInstance().sendNotification(notification);
		});
	}
	
	/**
	 * Passes the command text to the analytics service as the event's detail, so the analytic
	 * record and the console command match.
	 */
	private void createAnalyticEvent(AnalyticEventType eventType, Device device, String cmd) {
		serviceManager.getAnalyticsService().createEvent(eventType, device, cmd);
	}
}
