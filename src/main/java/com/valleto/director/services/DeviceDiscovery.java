/*
 * Listens for device beacons on a UDP port on a background thread and turns each recognised beacon
 * into a unit entry kept by the device discovery service. startDiscovery counts callers and starts
 * the listener only when none is running, clearing both caches first. setKeepListening(false)
 * releases one caller and clears the volatile listening flag once none remain. The listener reads
 * that flag between packets, and processData is synchronized, so beacons update the shared maps
 * one at a time.
 */
package com.valleto.director.services;

import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.rest.RestNetworkConfig;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;

public class DeviceDiscovery extends DirectorServiceBase {
	
	/**
	 * Written by the synchronized methods and by the listener thread when it fails, and read by
	 * the listener loop without a lock, hence volatile.
	 */
	private volatile boolean listening = false;
	/**
	 * Number of startDiscovery calls not yet released by setKeepListening(false); it is changed
	 * only inside synchronized methods.
	 */
	private int discoveryUsers = 0;
	/**
	 * Set when a non-empty ip2 is configured, which makes the listener also join the group on the
	 * interface that holds ip2.
	 */
	private boolean ip2Multicast;
	
	public void startDeviceDiscovery() {
		
		// Set before the thread starts, so the loop condition holds and a later startDiscovery
		// sees a running listener instead of starting a second one.
		listening = true;
		
		final RestNetworkConfig networkConfig = DirectorServiceManager.getInstance().getNetworkService().getNetworkConfig();
		if (!Utils.checkNullEmpty(networkConfig.getIp2())) {
			ip2Multicast = true;
		}
		
		Runnable taskRunnable = new Runnable() {

			@Override
			public void run() {
				
				MulticastSocket discoverySocket = null;
				
				try {
					// A bad port, a bad address or a failed join is caught below, which clears
					// listening.
					discoverySocket = new MulticastSocket(getConfigService().getIntValue("gcBeaconPort")); 
					InetAddress beaconGroup = Inet4Address.getByName(getConfigService().getStringValue("gcBeaconAddress"));
					// The group is joined on the default interface. If ip2 is configured, it is
					// joined again on the interface holding that address. A unicast (e.g. loopback)
					// beacon address is only listened on.
					if (beaconGroup.isMulticastAddress())
						discoverySocket.joinGroup(beaconGroup);

					if (ip2Multicast && beaconGroup.isMulticastAddress()) {
						NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(networkConfig.getIp2()));
						discoverySocket.joinGroup(new InetSocketAddress(beaconGroup, discoverySocket.getLocalPort()), nif);
					}
					String text = "";
					while(!discoverySocket.isClosed() && listening) {
						
						// A datagram longer than 1024 bytes is cut to the buffer size by
						// DatagramPacket.
						byte[] inData = new byte[1024];
						DatagramPacket recievePkt = new DatagramPacket(inData, inData.length);
						
						// No timeout is set, so receive blocks; clearing listening ends the loop
						// only after the next packet arrives.
						discoverySocket.receive(recievePkt);
						byte[] byteData = new byte[recievePkt.getLength()];
						// Only the received bytes are copied, starting at the packet offset, so
						// stale buffer content never reaches the parser.
						System.arraycopy(recievePkt.getData(), recievePkt.getOffset(), byteData, 0, recievePkt.getLength());
						text= Hex.encodeHexString(byteData);
						text = Utils.convertHexToString(text);
						LogManager.logDebug("Device Discovery Response:"+text + ":"+recievePkt.getAddress().toString());
						processData(text);
					}
				} catch (Exception e) {
					LogManager.logError("Error in starting Serial iTach DeviceDiscovery", e);
					// Clearing the flag lets the next startDiscovery call start a new listener.
					listening = false;
				} finally {
					if (discoverySocket != null && !discoverySocket.isClosed()) {
						discoverySocket.close();
					}
				}
			}
			
		};
		Thread discoveryThread = new Thread(taskRunnable);
		discoveryThread.start();
	}
	
	/**
	 * Any parse failure, such as a missing '>' giving a negative substring index, is caught and
	 * logged, and that beacon is dropped.
	 */
	protected synchronized void processData(String response) {
		try {
			if (response.contains("Make=GlobalCache") || response.contains("Make=Global Cache")) {
				// These two models are also recorded in the ip-to-mac map; they still fall through
				// to the general block below.
				if (response.contains("Model=iTachIP2SL") || response.contains("Model=iTachWF2SL")) {
					// Get the mac. 12 is the size of the mac address. minus 12 should give us the start of the mac address
					int index = 0;
					index = response.indexOf('>', 12);
					String mac = response.substring(index - 12, index);
					
					// Get the IP 
					index = response.indexOf("http://") + 7;
					String ip = response.substring(index, response.indexOf('>', index));
					
					LogManager.logInfo("iTachUnit : " + mac + ": ip:" + ip);
					
					serviceManager.getDeviceDiscoveryService().getTranslatoriTachUnits().put(ip, mac);	
				}
					// Get the mac. 12 is the size of the mac address. minus 12 should give us the start of the mac address
					int index = 0;
					// The mac is the 12 characters before the first '>' at or after position 12;
					// if that '>' is at 40, the mac is characters 28 to 39.
					index = response.indexOf('>', 12);
					String mac = response.substring(index - 12, index);
					// For GC-100-12 or GC-100-06 the mac is taken from between the first two underscores
					if (response.contains("Model=GC-100-12") || response.contains("Model=GC-100-06")) {
						// For "abc_112233445566_xyz", firstIndex is 4 and secondIndex is 16,
						// giving "112233445566".
						int firstIndex = response.indexOf("_") + 1;
						int secondIndex= response.indexOf("_", response.indexOf("_") + 1);
						
						mac = response.substring(firstIndex, secondIndex);
					} 
					
					// Get the IP 
					index = response.indexOf("http://") + 7;
					String ip = response.substring(index, response.indexOf('>', index));
					
					LogManager.logInfo("iTachUnit : " + mac + ": ip:" + ip);
					
					// Get the Model
					index = response.indexOf("Model") + 6;
					// The search starts after "Model=" at the first "Model" and stops at the next
					// '>'.
					String model = response.substring(index, response.indexOf('>', index));
					
					Map map = new HashMap();
					map.put("ip", ip);
					map.put("mac", mac);
					String port;
					// The models in this list get port 4999; every other model gets 4998.
					if (
						Utils.checkEqualsIgnoreNullAndCase(model, "iTachIP2SL") || Utils.checkEqualsIgnoreNullAndCase(model, "iTachWF2SL") || 
						Utils.checkEqualsIgnoreNullAndCase(model, "SL232"))
						port = "4999";
					else
						port = "4998";
					map.put("port", port);
					
					map.put("display", mac + "@" + ip + " (" + model + ")");
					
					map.put("model", toCanonicalModel(model));		
					
					Map unitObjects = new LinkedHashMap<>(serviceManager.getDeviceDiscoveryService().getTranslatoriTachUnitObjects());	
					Map existingUnitObjects = new LinkedHashMap<>(serviceManager.getDeviceDiscoveryService().getTranslatoriTachUnitObjects());	
					
					if (existingUnitObjects.size() == 0 || existingUnitObjects == null) {
						unitObjects = new HashMap();
						unitObjects.put(mac, map);	
					}
					
					// The new map is stored only if some existing key differs from mac: existing
					// {A} with mac B adds B, existing {B} with mac B keeps the old entry, and
					// existing {A, B} with mac B replaces B.
					for (Map.Entry unitEntry : (Set<Map.Entry>) existingUnitObjects.entrySet()) {
						if (!Utils.checkEqualsIgnoreNullAndCase(unitEntry.getKey(),mac)) {						
							unitObjects.put(mac, map);	
						}
					}
					
					// The whole map is handed back through the setter rather than the service map
					// being changed in place.
					serviceManager.getDeviceDiscoveryService().setTranslatoriTachUnitObjects(unitObjects);
				
			}
		} catch(Exception e) {
			LogManager.logError("Error processing discovery data", e);
		}
	}
	
	/**
	 * Matches the model case-insensitively and returns the fixed spelling, e.g. "itachip2ir"
	 * becomes "iTachIP2IR"; an unlisted model is returned unchanged.
	 */
	private String toCanonicalModel(String model) {
		String modelName = model;
		switch (model.toLowerCase()) {
			case "gc-100-12" :
				modelName= "GC-100-12";
			  break;
			case "gc-100-06" :
				modelName= "GC-100-06";
			  break;	
			case "itachflexethernet" :
				modelName= "iTachFlexEthernet";
				break;
			case "itachflexethernetpoe" :
				modelName= "iTachFlexEthernetPoE";
				break;	
			case "itachflexwifi" :
				modelName= "iTachFlexWiFi";
				break;	
			case "gc232" :
				modelName= "GC232";
				break;	
			case "itachip2sl" :
				modelName= "iTachIP2SL";
				break;	
			case "itachwf2sl" :
				modelName= "iTachWF2SL";
				break;	
			case "itachip2cc" :
				modelName= "iTachIP2CC";
				break;	
			case "itachwf2cc" :
				modelName= "iTachWF2CC";
				break;	
			case "itachip2ir" :
				modelName= "iTachIP2IR";
				break;
			case "itachwf2ir" :
				modelName= "iTachWF2IR";
				break;	
			case "gcrl3a" :
				modelName= "GCRL3A";
				break;	
			case "gchmx3" :
				modelName= "GCHMX3";
				break;	
			case "gcir3" :
				modelName= "GCIR3";
				break;	
			default :
				break;	
		}	
		
		return modelName;
	}
	
	/**
	 * The caches are cleared and a listener thread started only when no listener is running, so a
	 * second user keeps the results found so far and shares the running listener.
	 */
	public synchronized boolean startDiscovery() {
		try {
			// Counted even when a listener is already running, so every call needs a matching
			// setKeepListening(false).
			discoveryUsers++;
			LogManager.logDebug("Device Discovery count:" + discoveryUsers);
			if (!listening ) {
				// Clear the TranslatoriTachUnits and TranslatoriTachUnitObjects before each item discovery;
				serviceManager.getDeviceDiscoveryService().getTranslatoriTachUnits().clear();
				serviceManager.getDeviceDiscoveryService().getTranslatoriTachUnitObjects().clear();
				startDeviceDiscovery();
			}
		} catch (Exception e) {
			LogManager.logError("Error in starting device discovery ", e);
			listening = false;
			return false;
		}
		return true;
	}

	
	public boolean isItachSearchRunning() {
		return listening;
	}

	/**
	 * Returns the same flag as isItachSearchRunning.
	 */
	public boolean isKeepListening() {
		return listening;
	}

	/**
	 * With two users the first false call lowers the count to 1 and listening continues, and the
	 * second lowers it to 0 and stops the loop. Passing true sets the flag without changing the
	 * count or starting a thread.
	 */
	public synchronized void setKeepListening(boolean keepListening) {
		if(!keepListening) {
			discoveryUsers--;
			LogManager.logDebug("Device Discovery count:" + discoveryUsers);
			if (discoveryUsers < 1) {
				this.listening = keepListening;
				discoveryUsers = 0;
				LogManager.logInfo("Stopping device discovery");
			}
		} else {
			this.listening = keepListening;
		}
	}
	
	public int getDiscoveryUsersCount() {
		return this.discoveryUsers;
	}

	/**
	 * Overwrites the count directly; zero also clears listening, while any other value leaves the
	 * flag as it is.
	 */
	public synchronized void setDiscoveryUsersCount(int discoveryUsersCount) {
		this.discoveryUsers = discoveryUsersCount;
		if( discoveryUsersCount == 0) {
			this.listening = false;
		}
	}
}
