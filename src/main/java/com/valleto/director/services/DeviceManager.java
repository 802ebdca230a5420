/*
 * Keeps the director's in-memory device list and runs the background loops that refresh it.
 * startDataUpdate submits a data loop that queues updateDevices and a status loop that asks the
 * device communication service for statuses; both skip their work while the license check fails,
 * and stopDataUpdate ends both through the shared running flag and task interruption. The first
 * updateDevices call that finds devices runs a one-time setup of preset events, the control UI and
 * multicast settings. Most lookups run on the copy returned by getDevices, and devicesUpdated
 * passes changes on to broadcast, cloud and notification services. getfilteredDevicesOnCount caps
 * the visible devices at the licensed count.
 */
package com.valleto.director.services;

import com.valleto.common.domains.Group;
import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.LicenseKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DeviceManager extends DirectorServiceBase{
	/**
	 * Shared stop flag checked by both polling loops at the top of each cycle.
	 */
	private boolean running = true;
	/**
	 * Futures are kept so stopDataUpdate can cancel the loops; each startDataUpdate call replaces
	 * them with the new pair.
	 */
	private Future<?> dataUpdateTask;
	private Future<?> statusUpdateTask;
	/**
	 * Written by addDevice and removeDevice; readers iterate copies from getDevices rather than
	 * this list.
	 */
	private final List<Device> devices = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set once by updateDevices and never cleared here, so the one-time setup runs at most once
	 * per instance.
	 */
	private boolean devicesInitialized = false;
	/**
	 * Only the data loop reads this, to lengthen its first wait.
	 */
	private boolean initialRefresh = true;
	/**
	 * Overwritten by both loops on every cycle, so it holds whichever license check ran last.
	 */
	boolean isValidLicense=false;

	public void startDataUpdate() {
		running = true;
		Runnable taskRunnable = new Runnable() {
			public void run() {
				while (running) {
					try {
						try {
							isValidLicense=serviceManager.getLicenseService().isValidLicense();
							if(isValidLicense){
							    // The fetch is queued as its own task, so the loop goes on to
							    // sleep while it runs; a fetch slower than the refresh time can
							    // overlap the next one.
							    serviceManager.getThreadExecutor().execute(new Runnable() {
									@Override
									public void run() {
										updateDevices();
									}
							    });
							}
						}
						catch(Exception ex) {
							LogManager.logDebug("Error in devices data update",ex);
						}
						// Read again on every cycle, so a changed devices.dataRefreshTime applies
						// from the next wait.
						int refreshTime = getConfigService().getIntValue("devices.dataRefreshTime");
						if(initialRefresh) {
							// With a configured time below FIRST_DATA_REFRESH_TIME, only the first
							// wait is raised to that constant; later waits use the configured
							// value.
							refreshTime = Math.max(refreshTime, DirectorConstants.FIRST_DATA_REFRESH_TIME);
							initialRefresh = false;
						}
						// As in the status loop, a failed license check or queueing is logged and
						// the loop goes on.
						Thread.sleep (refreshTime);
					} catch (InterruptedException e) {
						// cancel(true) from stopDataUpdate interrupts the sleep and ends the loop
						// here, without waiting for the next running check.
						return;
					}
				}
			}
		};
		dataUpdateTask = serviceManager.getThreadExecutor().submit(taskRunnable);
		
		// Read once and captured by the status loop, so a changed devices.statusRefreshTime only
		// applies after startDataUpdate runs again.
		int statusRefreshTime = getConfigService().getIntValue("devices.statusRefreshTime");
		Runnable statusTaskRunnable = new Runnable() {
			public void run() {
				while(running) {
					try {
						try {
							isValidLicense=serviceManager.getLicenseService().isValidLicense();
							if(isValidLicense){
								getDeviceCommunicationService().updateDeviceStatuses();
							}
						}
						catch(Exception ex) {
							LogManager.logDebug("Error in devices status update using udp",ex);
						}
						Thread.sleep(statusRefreshTime);
					}
					catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		statusUpdateTask = serviceManager.getThreadExecutor().submit(statusTaskRunnable);
		
		// The multicast listener is started as a separate task on each call; stopDataUpdate does
		// not cancel it.
		serviceManager.getThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				serviceManager.getUDPService().startMulticastDisplayListener();
			}
		});
	}

	public void stopDataUpdate(){
		// Clearing the flag first stops a loop that is between sleeps at its next check, while
		// cancel(true) interrupts one that is sleeping.
		running = false;
		if(dataUpdateTask != null) {
			dataUpdateTask.cancel(true);
		}
		if(statusUpdateTask != null) {
			statusUpdateTask.cancel(true);
		}
	}
	
	public void updateDevices() {
		LogManager.logDebug("Fetching devices");
		DirectorServiceManager.getInstance().getDeviceCommunicationService().updateDevices();
		// The count is taken from this manager's list after the communication service has finished
		// its update.
		LogManager.logDebug(String.format("Devices fetched %s", devices.size()));
		
		// Runs only once the list is non-empty; fetches that return no devices leave the setup
		// pending.
		if(!devicesInitialized && !Utils.checkNullEmpty(devices)) {
			// The flag is set before the setup calls, so if one of them throws, the setup is not
			// attempted again.
			devicesInitialized = true;
			serviceManager.getSchedulerService().initPresetEvents();
			serviceManager.getControlUIService().init();
			if(serviceManager.getConfigService().getBooleanValue("leaveSubscriptionsSystemStart")) {
				leaveDecoderSubscriptions();
			}
			serviceManager.getSettingsService().fixMulticastIPPrefix();
		}
	}

	
	public List<Device> getDevices(){
		// Returns a snapshot, so callers can iterate or filter it while the loops change the
		// shared list.
		return new ArrayList<>(devices);
	}

	public void addDevice(Device device) {
		// MAC address is the identity: a device with a known MAC replaces the old entry and moves
		// to the end of the list.
		Device existingDevice = getDeviceByMacAddress(device.getMacAddress());
		if(existingDevice == null) {
			devices.add(device);
		}
		else {
			devices.remove(existingDevice);
			devices.add(device);
		}
	}

	public void removeDevice(String macAddress) {
		Device existingDevice = getDeviceByMacAddress(macAddress);
		if(existingDevice != null) {
			devices.remove(existingDevice);
		}
	}
	
	public void devicesUpdated() {
		// Broadcasts first, then pushes the device snapshot to the cloud service only when
		// cloudEnabled is set, then generates notifications.
		serviceManager.getBroadcastService().broadcastMessage();
		if(serviceManager.getConfigService().getBooleanValue("cloudEnabled")) {
			serviceManager.getIotService().updateDeviceData(getDevices());
		}
		serviceManager.getNotificationService().generateNotifications();
	}
	
	public void devicesUpdatedDelayed() {
		serviceManager.getThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The wait happens on an executor thread, so the caller returns at once and
				// listeners are told after BROADCAST_DELAY.
				Utils.threadSleep(DirectorConstants.BROADCAST_DELAY);
				devicesUpdated();
			}
		});
	}

	public List<Device> getEncoders(){
		return getDevices().stream().filter(Device::isEncoder).collect(Collectors.toList());
	}

	public List<Device> getDecoders(){
		return getDevices().stream().filter(Device::isDecoder).collect(Collectors.toList());
	}

	public Device getDeviceByName(String name) {
		// Matching ignores case; if several devices share a name, findAny may return any one of
		// them.
		return getDevices().stream().filter(device-> Utils.checkEqualsIgnoreNullAndCase(device.getName(), name)).findAny().orElse(null);
	}

	public Device getDeviceByMacAddress(String macAddress) {
		return getDevices().stream().filter(device-> Utils.checkEquals(device.getMacAddress(), macAddress)).findAny().orElse(null);
	}

	public Device getDeviceByIpAddress(String ipAddress) {
		return getDevices().stream().filter(device-> Utils.checkEquals(device.getIpAddress(), ipAddress)).findAny().orElse(null);
	}

	public Map<String, Device> getDeviceMapByMacAddress() {
		// Collectors.toMap throws IllegalStateException if two devices share a MAC address.
		return getDevices().stream().collect(Collectors.toMap(Device::getMacAddress, Function.identity()));
	}
	
	public Map<String, String> getMacIpMap(){
		// Besides duplicate MACs, a device with a null IP address makes Collectors.toMap throw a
		// NullPointerException.
		return getDevices().stream().collect(Collectors.toMap(Device::getMacAddress, Device::getIpAddress));
	}

	public String getControllerIp() {
		Device device = getControllerDevice();
		return device != null ? device.getIpAddress() : null;
	}
	public Device getControllerDevice(){
		List<Device> connectedDevices = new ArrayList<>();
		for (Device device : getDevices()) {
			if(device.isConnected()){
				connectedDevices.add(device);
			}
		}
		if(Utils.checkNullEmpty(connectedDevices)){
			// no connected device found
			return null;
		}
		// Picks a connected device at random, so repeated calls can return different controllers.
		return connectedDevices.get(new Random().nextInt(connectedDevices.size()));
	}

	public String getControllerIp(List<String> ipAddresses){
		if(Utils.checkNullEmpty(ipAddresses)){
			return null;
		}
		return ipAddresses.get(new Random().nextInt(ipAddresses.size()));
	}
	
	public boolean checkIpRange(String ipAddress) {
		return serviceManager.getNetworkService().checkIpRangeWithDirector(ipAddress);
	}

	public List<Device> getDevicesByGroup(String groupName){
		// An empty name or ALL_DEVICES returns every device within the license limit; other names
		// are matched case-insensitively.
		if(Utils.checkNullEmpty(groupName) || Utils.checkEqualsIgnoreNullAndCase(groupName, "ALL_DEVICES") ){
			return getfilteredDevicesOnCount();
		}
		List<Device> filteredList = new ArrayList<>();
		for (Device device : getfilteredDevicesOnCount()) {
			// UNGROUPED matches only devices without groups; a device whose groups include two
			// entries with the matching name is added twice.
			if(Utils.checkEqualsIgnoreNullAndCase(groupName, "UNGROUPED") && Utils.checkNullEmpty(device.getGroups())){
				filteredList.add(device);
			}
			if(!Utils.checkNullEmpty(device.getGroups())) {
				for (Group g : device.getGroups()) {
					if (Utils.checkEqualsIgnoreNullAndCase(g.getName(), groupName)) {
						filteredList.add(device);
					}
				}
			}
		}
		return filteredList;
	}

	/**
	 * Limits devices to the license count, splitting slots between encoders and decoders and
	 * keeping the lowest MAC addresses in each kind.
	 */
	public List<Device> getfilteredDevicesOnCount(){
		List<Device> filteredDevices = new ArrayList<>();
		boolean isFilterNeeded = false;
		LicenseKey licenseKey = serviceManager.getLicenseService().getLicenseKey();
		if(licenseKey != null && licenseKey.getDeviceCount() > 0){
			int allowedDeviceCount = licenseKey.getDeviceCount();
			// The full list size is compared, so filtering begins as soon as total devices exceed
			// the licensed count.
			if(devices.size() > allowedDeviceCount){
				isFilterNeeded = true;
				filteredDevices = new ArrayList<>();
				List<String> senderMacIds = new ArrayList<>();
				List<String> receiverMacIds = new ArrayList<>();
				Map<String, Device> sendersMap = new HashMap<>();
				Map<String, Device> receiversMap = new HashMap<>();
				// A device that is both encoder and decoder lands in both maps; a device that is
				// neither is dropped from the filtered result.
				for (Device device : getDevices()) {
					if(device.isDecoder()){
						receiversMap.put(device.getMacAddress(), device);
					}
					if(device.isEncoder()) {
						sendersMap.put(device.getMacAddress(), device);
					}
				}
				senderMacIds.addAll(sendersMap.keySet());
				// Sorting by MAC makes the choice stable: the same devices stay visible across
				// calls.
				Collections.sort(senderMacIds);
				receiverMacIds.addAll(receiversMap.keySet());
				Collections.sort(receiverMacIds);
				if(allowedDeviceCount > 0){
					// The odd slot goes to encoders: a count of 5 gives 3 encoder and 2 decoder
					// slots.
					int allowedEncoderDeviceCount = (allowedDeviceCount/2) + (allowedDeviceCount%2);
					int allowedDecoderDeviceCount = allowedDeviceCount - allowedEncoderDeviceCount;
					int tempEncCount = allowedEncoderDeviceCount;
					int tempDecCount = allowedDecoderDeviceCount;

					// Unused slots move to the other kind: with count 5, 1 encoder and 6 decoders,
					// encoders get 1 and decoders 2 + 2 = 4.
					if(sendersMap.size() < allowedEncoderDeviceCount){
						tempDecCount += (allowedEncoderDeviceCount - sendersMap.size());
						tempEncCount = sendersMap.size();
					}
					if(receiversMap.size() < allowedDecoderDeviceCount){
						tempEncCount += (allowedDecoderDeviceCount - receiversMap.size());
						tempDecCount = receiversMap.size();
					}
					if(tempEncCount != allowedEncoderDeviceCount){
						allowedEncoderDeviceCount = tempEncCount;
					}
					if(tempDecCount != allowedDecoderDeviceCount){
						allowedDecoderDeviceCount = tempDecCount;
					}

					for(int i = 0; i < allowedEncoderDeviceCount; i++){
						if(sendersMap.containsKey(senderMacIds.get(i))){
							Device sender = sendersMap.get(senderMacIds.get(i));
							filteredDevices.add(sender);
						}
					}
					for(int i = 0; i < allowedDecoderDeviceCount; i++){
						if(receiversMap.containsKey(receiverMacIds.get(i))){
							Device receiver = receiversMap.get(receiverMacIds.get(i));
							filteredDevices.add(receiver);
						}
					}

				}
			}
		}
		//return devices if there is no restriction on allowed devices
		if(!isFilterNeeded){
			// Used when there is no license key, its count is 0, or the list is within the limit.
			filteredDevices = getDevices();
		}
		return filteredDevices;
	}
	
	private void leaveDecoderSubscriptions() {
		try {
			// The try wraps the whole loop, so the first failing decoder stops the rest from
			// leaving their subscriptions.
			for(Device device : getDecoders()) {
				serviceManager.getDeviceCommunicationService().leaveAllDecoderSubscriptions(device);
			}
		} catch (ConnectionFailedException | CommandFailedException e1) {
			LogManager.logDebug("Error in leave all decoder subscriptions", e1);
		}
	}
	
	
	public Set<String> getCurrentAvailableDeviceTypes() {
		// Collapses devices of the same model into one entry.
		Set<String> deviceTypes =new HashSet<>();
		for (Device device : getDevices()) {
			String deviceModel =device.getModel();
			deviceTypes.add(deviceModel);
		}
		return deviceTypes;
	}

	public void removeDeviceByMacAddress(String macAddress) {
		// Listeners are told synchronously here, unlike devicesUpdatedDelayed.
		removeDevice(macAddress);
		devicesUpdated();
	}
}
