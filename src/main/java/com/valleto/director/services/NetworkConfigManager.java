/*
 * Reads, caches and changes the device's network settings by running configured shell commands and
 * parsing the key:value info file they produce. getNetworkData runs the generate command, parses
 * the file into a RestNetworkConfig, derives the network and last-in-block addresses, stores the
 * values in the config service and caches the result for the getters and range checks.
 * saveNetworkData and configureNetworkIp go the other way: they write the values to the config
 * service, build an argument array for the set command, run it and start a thread that reboots the
 * device once no IO script is flagged as running. The generate, delete, set and test commands run
 * with toggleIoProcessing(true) in effect, and the flag is cleared in a finally block; the reboot
 * threads poll that flag. On Windows the commands are skipped and an infoData file in the home
 * directory is read and written directly.
 */
package com.valleto.director.services;

import com.valleto.common.exceptions.AppException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Os;
import com.valleto.common.util.SystemInfo;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.rest.RestNetworkConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.net.util.SubnetUtils;

import spark.utils.StringUtils;

/**
 * This class is responsible for retrieval and modification of the network config of the
 * assistant API controller
 *
 */
public class NetworkConfigManager extends DirectorServiceBase {
    
    
    /** The udp ip, multicast IP. */
    private String udpIp;
    
    /** The mac address. */
    private String macAddress;
    
    /** The network config. */
    private RestNetworkConfig networkConfig;
    
    /**
     * Refreshes the cached config from getNetworkData and logs the addresses it found.
     * getNetworkData also writes the cache itself on success, and on failure it returns null,
     * which this assignment stores, so a failed refresh leaves networkConfig null and the
     * null-guarded getters below return null or true.
     */
    public void initNetworkConfig() {
        networkConfig = getNetworkData();
        if (networkConfig != null) {
            LogManager.logInfo(String.format("Director network info -\tIP : %s \tSubnet : %s \tGateway : %s \tDNS : %s \tIP2 : %s \tSubnet2 : %s",
                    getNetworkConfig().getIp(), getNetworkConfig().getSubnet(), getNetworkConfig().getGateway(), getNetworkConfig().getDns(), getNetworkConfig().getIp2(), getNetworkConfig().getSubnet2()));
        }
    }
    
    public String getSelfUrl() {
    	return getNetworkConfig() == null ? null : String.format("http://%s", getNetworkConfig().getIp());
    }
    
    /**
     * Returns the cached primary IP, or null before initNetworkConfig or after a failed refresh.
     */
    public String getSelfIpAddress() {
    	return getNetworkConfig() == null ? null : getNetworkConfig().getIp();
    }

    /**
     * Compute network IP.
     *
     * @param ip the ip
     * @param subnet the subnet
     * @return the string
     */
    private String computeNetworkIp(String ip, String subnet) {
        // Find Network IP
        List<String> ipList = Utils.getValueAsList(ip, ".");
        // Both address strings must split into at least four dot-separated parts, since the loop
        // reads indexes 0 to 3 of each list.
        List<String> subList = Utils.getValueAsList(subnet, ".");
        String networkIp = "";
        for (int i = 0; i < 4; i ++) {
            // A mask octet of 255 keeps the IP octet unchanged, so only the octets covered by host
            // bits are recalculated.
            if (Utils.getIntegerValue(subList.get(i)) != 255) {
                int x = 0;
                int range = 256 - Utils.getIntegerValue(subList.get(i));
                // Steps x up in blocks of range until it reaches the IP octet. With range 64 and
                // octet 130, x goes 0, 64, 128, 192 and stops at 192.
                while (x < Utils.getIntegerValue(ipList.get(i))) {
                    x = x + range;
                }
                // Steps back one block when x overshot, so 192 becomes 128. An exact multiple such
                // as 128 stops on the octet itself and is kept. A mask octet of 0 gives range 256,
                // so any octet ends at 0.
                if (x > Utils.getIntegerValue(ipList.get(i))) {
                    x -= range;
                }
                ipList.set(i, Utils.getString(x));
            }
            networkIp = networkIp + ipList.get(i) + ".";
        }
        // Drops the trailing dot added after the fourth octet.
        networkIp = networkIp.substring(0, networkIp.length() - 1);
        return networkIp;
    }
    
    /**
     * Compute multicast IP.
     *
     * @param ip the ip
     * @param subnet the subnet
     * @return the string
     */
    private String computeMulticastIp(String ip, String subnet) {
        // Find Network IP
        List<String> ipList = Utils.getValueAsList(ip, ".");
        // Same input rule as computeNetworkIp: four dot-separated parts in both strings.
        List<String> subList = Utils.getValueAsList(subnet, ".");
        String multicastIp = "";
        // The first pass repeats the block-start calculation of computeNetworkIp, so ipList holds
        // the network address before the second pass.
        for (int i = 0; i < 4; i ++) {
            if (Utils.getIntegerValue(subList.get(i)) != 255) {
                int x = 0;
                int range = 256 - Utils.getIntegerValue(subList.get(i));
                while (x < Utils.getIntegerValue(ipList.get(i))) {
                    x = x + range;
                }
                if (x > Utils.getIntegerValue(ipList.get(i))) {
                    x -= range;
                }
                ipList.set(i, Utils.getString(x));
            }
        }
        // Adds each non-255 mask octet's host bits (255 minus the mask octet) to the block start,
        // giving the last address of the block.
        for (int i = 0; i < 4; i ++) {
            if (Utils.getIntegerValue(subList.get(i)) != 255) {
                int x = 255 - Utils.getIntegerValue(subList.get(i));
                x += Utils.getIntegerValue(ipList.get(i));
                ipList.set(i, Utils.getString(x));
            }
            multicastIp = multicastIp + ipList.get(i) + ".";
        }
        // Removes the trailing dot left after the fourth octet.
        multicastIp = multicastIp.substring(0, multicastIp.length() - 1);
        return multicastIp;
    }
    
    /**
     * Persist api controller config.
     *
     * @param config the network config
     */
    private void persistApiControllerConfig(RestNetworkConfig config) {
        
        // A null or empty config changes nothing and triggers no save.
        if(Utils.checkNullEmpty(config)) {
            return;
        }
        
        // Compared before the values are set below, so a change is seen and saved.
        boolean changed = !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("apiControllerIp"), config.getIp()) ||
                !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("apiControllerSubnet"), config.getSubnet()) ||
                !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("apiControllerGateway"), config.getGateway()) ||
                !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("apiControllerDns"), config.getDns()) ||
                !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("apiControllerDHCP"), config.getDhcp()) ||
                !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("apiControllerIp2"), config.getIp2()) ||
                !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("apiControllerSubnet2"), config.getSubnet2());

        // The values are always written to the in-memory config, but only the changed flag
        // computed above decides whether anything reaches disk.
        DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerIp", config.getIp(), false);
        DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerSubnet", config.getSubnet(), false);
        DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerGateway", config.getGateway(), false);
        DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerDns", config.getDns(), false);
        DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerDHCP", config.getDhcp(), false);

        // A missing second NIC is stored as an empty string rather than null, so later
        // checkNullEmpty tests on these keys treat both the same.
        DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerIp2", config.getIp2() == null ? "" : config.getIp2(), false);
        DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerSubnet2", config.getSubnet2() == null ? "" : config.getSubnet2(), false);
        
        
        // Each real change writes a backup before the config is saved. Calling this again with
        // identical values causes no file writes.
        if (changed) {
            DirectorServiceManager.getInstance().getConfigService().createBackupFile();
            DirectorServiceManager.getInstance().getConfigService().saveConfig();
        }
    }

    /**
     * Gets the network data.
     *
     * @return the network data
     */
    public synchronized RestNetworkConfig getNetworkData() {
        // Synchronized on this instance, so two refreshes never run the generate and delete
        // commands at the same time. Any exception, including a file with too few lines, ends in
        // the outer catch and returns null.
        RestNetworkConfig restNetworkConfig = new RestNetworkConfig();
        Runtime rt = Runtime.getRuntime();
        try {
        	 String fileDir = null;
        	 // The file location depends on the OS: on Windows it is homeDir/infoData, read
        	 // directly; elsewhere the path comes from the infoFilePath setting and is filled by
        	 // the generate command.
        	 String homeDir = DirectorServiceManager.getInstance().getConfigService().getHomeDir();
        	 if (Os.isFamily("windows")) {
        		 fileDir = homeDir + File.separator + "infoData";
        	 }
        	 else {
        		 LogManager.logInfo("generating InfoData");
        		 fileDir = (String)DirectorServiceManager.getInstance().getConfigService().getValue("infoFilePath");
        	 }
        	 
        	 byte[] data = null;
        	 boolean fileFound = false;
        	 int fileCount = 0;
        	 // At most 15 read attempts are made. Each missing file costs a 3 second sleep, plus
        	 // the 1 second wait after the generate command on non-Windows, so about a minute in
        	 // all before giving up.
        	 int countLimit = 15;
        	 while (!fileFound && fileCount < countLimit) {
        		 try {
        			 // The IO flag is raised for each attempt and cleared in finally, so a pending
        			 // reboot thread waits while the info file is being produced and read.
        			 getConfigService().toggleIoProcessing(true);
		        	 if (!Os.isFamily("windows")) {
		            	 // Runtime.exec starts the command and returns without waiting for it, so
		            	 // the following one second sleep is the only thing that gives the script
		            	 // time to write the file. The command is re-run on every retry.
		            	 rt.exec(DirectorServiceManager.getInstance().getConfigService().getStringValue("generateInfoFile"));
		            	 LogManager.logInfo("Executing " + DirectorServiceManager.getInstance().getConfigService().getStringValue("generateInfoFile"));
						// wait 1 second for file to save
		            	 Thread.sleep(1000);
		             }
		        	 // Only FileNotFoundException is retried. Any other IOException leaves the
		        	 // loop through the outer catch and returns null.
		        	 data = Utils.readFile(new File(fileDir));
		        	 fileFound = true;
		        	 LogManager.logInfo("File found");
        		 }
        		 catch (FileNotFoundException fe) {
        			 // The attempt counter grows only on a missing file, so it counts failed
        			 // tries, not the successful one.
        			 fileCount ++;
        			 Thread.sleep(3000);
        		 }
        		 finally {
        			 // Cleared even when the read fails, so a failed attempt never leaves the flag
        			 // set.
        			 getConfigService().toggleIoProcessing(false);
        		 }
        	 }
        	 
        	 
        	 // Null here means all 15 attempts failed to find the file.
        	 if (data == null) {
        		 LogManager.logError("InfoData file not found");
            	 return null;
            }
        	 else {
        		 // The count logged is the number of failed attempts before the successful read.
        		 LogManager.logInfo("infoData found after " + fileCount + " attempts of 500ms");
        	 }
             // wait one second for input stream to finish reading before deleting the file
             Thread.sleep(1000);
             // Decoded as UTF-8. Line endings are then normalised so that CRLF, lone CR and LF
             // files all split the same way.
             String config = new String(data, "UTF-8");
             
             // refactor line endings to use unix endings
             config = config.replaceAll("\r\n", "\n").replaceAll("\r", "\n").trim();
             // After cleanArray removes blank lines, the fixed indexes below refer to the
             // non-blank lines only. At least seven are needed, because index 6 is always read.
             String[] configArray = StringUtils.delimitedListToStringArray(config, "\n");
             
             // clean configArray for blank empty strings
             configArray = cleanArray(configArray);
             
             restNetworkConfig.setIp(stripKeyPrefix(configArray[1].trim()));
             restNetworkConfig.setSubnet(stripKeyPrefix(configArray[2].trim()));
             restNetworkConfig.setGateway(stripKeyPrefix(configArray[3].trim()));
             restNetworkConfig.setDns(stripKeyPrefix(configArray[4].trim()));
             
             // Compute Network IP and Multicast IP
             String multicastIp = computeMulticastIp(stripKeyPrefix(configArray[1].trim()), stripKeyPrefix(configArray[2].trim()));
             // Both derived addresses come from the same stripped IP and subnet that were stored
             // just above.
             String networkIp = computeNetworkIp(stripKeyPrefix(configArray[1].trim()), stripKeyPrefix(configArray[2].trim()));
             restNetworkConfig.setNetworkIp(networkIp);
             restNetworkConfig.setMulticastIp(multicastIp);
             setUdpIp(multicastIp.trim());
             
             if (configArray[5].contains("dhcp")) {
                 restNetworkConfig.setDhcp(true);
             }
             else {
                 restNetworkConfig.setDhcp(false);
             }
             
             // The MAC is taken only when the line has at least five characters. Because
             // stripKeyPrefix cuts at the first colon only, "mac:aa:bb:cc:dd:ee:ff" keeps its
             // colons as "aa:bb:cc:dd:ee:ff".
             if (!Utils.checkNullEmpty(configArray[6]) && configArray[6].length() >= 5) {
                 restNetworkConfig.setMac(stripKeyPrefix(configArray[6].trim()));
                 setMacAddress(stripKeyPrefix(configArray[6].trim()));
             }
             // Lines from index 7 on are optional. When present, index 7 is either a hostName line
             // or the first line of the second NIC block.
             if (configArray.length > 7 && !Utils.checkNullEmpty(configArray[7])) {
            	 if (configArray[7].trim().startsWith("hostName")) {
                     restNetworkConfig.setHostName(stripKeyPrefix(configArray[7].trim()));
                     // With a hostName line the second NIC fields sit at indexes 9 to 13 and are
                     // read only when that many lines exist; index 8 is skipped.
                     if (configArray.length > 13) {
                    	 // A value of "none" in any letter case becomes null, so an absent second
                    	 // NIC shows as null fields rather than the text.
                    	 restNetworkConfig.setIp2(Utils.checkEqualsIgnoreNullAndCase(stripKeyPrefix(configArray[9].trim()), "none") ? null : stripKeyPrefix(configArray[9].trim()));
                         restNetworkConfig.setSubnet2(Utils.checkEqualsIgnoreNullAndCase(stripKeyPrefix(configArray[10].trim()), "none") ? null : stripKeyPrefix(configArray[10].trim()));
                         restNetworkConfig.setType2(Utils.checkEqualsIgnoreNullAndCase(stripKeyPrefix(configArray[11].trim()), "none") ? null : stripKeyPrefix(configArray[11].trim()));
                         restNetworkConfig.setMac2(Utils.checkEqualsIgnoreNullAndCase(stripKeyPrefix(configArray[12].trim()), "none") ? null : stripKeyPrefix(configArray[12].trim()));
                         restNetworkConfig.setStatus2(Utils.checkEqualsIgnoreNullAndCase(stripKeyPrefix(configArray[13].trim()), "none") ? null : stripKeyPrefix(configArray[13].trim()));
                     }
                 }
                 else { // hostname not in file
                     // Without a hostName line the second NIC block starts one line earlier, at
                     // indexes 8 to 12. Each of those lines must exist, or the parse fails and
                     // null is returned.
                     restNetworkConfig.setIp2(Utils.checkEqualsIgnoreNullAndCase(stripKeyPrefix(configArray[8].trim()), "none") ? null : stripKeyPrefix(configArray[8].trim()));
                     restNetworkConfig.setSubnet2(Utils.checkEqualsIgnoreNullAndCase(stripKeyPrefix(configArray[9].trim()), "none") ? null : stripKeyPrefix(configArray[9].trim()));
                     restNetworkConfig.setType2(Utils.checkEqualsIgnoreNullAndCase(stripKeyPrefix(configArray[10].trim()), "none") ? null : stripKeyPrefix(configArray[10].trim()));
                     restNetworkConfig.setMac2(Utils.checkEqualsIgnoreNullAndCase(stripKeyPrefix(configArray[11].trim()), "none") ? null : stripKeyPrefix(configArray[11].trim()));
                     restNetworkConfig.setStatus2(Utils.checkEqualsIgnoreNullAndCase(stripKeyPrefix(configArray[12].trim()), "none") ? null : stripKeyPrefix(configArray[12].trim()));
                 }
             }
             
             // On non-Windows the host name always comes from /etc/hostname and replaces any value
             // parsed from the file, and the info file is then removed with the configured delete
             // command.
             if (!Os.isFamily("windows")) {
            	 restNetworkConfig.setHostName(getHostName());
            	 try {
            		 // The flag is cleared in finally, and a failing delete is only logged, so the
            		 // parsed config is still returned.
            		 getConfigService().toggleIoProcessing(true);
            		// delete file
	            	 rt.exec(DirectorServiceManager.getInstance().getConfigService().getStringValue("deleteInfoFile"));
					LogManager.logInfo("Executing delete.sh");
            	 }
            	 catch(Exception e) {
            		 LogManager.logError("Error in getConfigData", e);
            	 }
            	 finally {
            		 getConfigService().toggleIoProcessing(false);
            	 }
             }
             else {
            	 // On Windows the parsed host name is kept, and the local host name is used only
            	 // when none was parsed.
            	 if (Utils.checkNullEmpty(restNetworkConfig.getHostName())) {
            		 restNetworkConfig.setHostName(InetAddress.getLocalHost().getHostName());
            	 }
             }
            
             // save config
             persistApiControllerConfig(restNetworkConfig);
             // Persisting happens first, so the stored values come only from the file; the default
             // values are added to the returned object after that.
             setDefaultConfigurationSettings(restNetworkConfig);
             // The cache is replaced only on a successful parse; the callers that ignore the
             // return value see the new config through getNetworkConfig.
             setNetworkConfig(restNetworkConfig);
            
            return restNetworkConfig;
        }
        catch(Exception e) {
            // Every failure in the parse or the commands ends here, and the caller gets null
            // instead of an exception.
            LogManager.logError("Error in getConfigData", e);
            return null;
        }
    }
    
    /**
     * Returns the text after the first colon of the test output up to its first newline, or null
     * when the file is missing, unreadable or empty. On non-Windows the test command runs first
     * and its output file is removed afterwards.
     */
    public String getDualNicDHCPRange() throws AppException {
    	String fileDir = null;
        String homeDir = DirectorServiceManager.getInstance().getConfigService().getHomeDir();
        // The output path follows the same OS rule as the info file: homeDir/infoDHCP on Windows,
        // otherwise the testDhcpOutputFilePath setting.
        if (Os.isFamily("windows")) {
       		 fileDir = homeDir + File.separator + "infoDHCP";
       	 }
       	 else {
       		 fileDir = (String)DirectorServiceManager.getInstance().getConfigService().getValue("testDhcpOutputFilePath");
       	 }
        
        // On Windows the file is read once, with no command run and no retry.
        if (Os.isFamily("windows")) {
            try {
            	byte[] data = Utils.readFile(new File(fileDir));
				String content = new String(data, "UTF-8");
				if (!Utils.checkNullEmpty(content)) {
					return content.split(":")[1].split("\n")[0];
				}
				else {
					LogManager.logError("Empty output file found.");
				}
			} catch (IOException e) {
				LogManager.logError("Error in reading file" + fileDir.toString(), e);
			}
        }
        else {
        	Runtime rt = Runtime.getRuntime();
        	try {
        		getConfigService().toggleIoProcessing(true);
        		// exec returns at once, so the one second sleep and the retry loop below are what
        		// wait for the script's output.
        		rt.exec(DirectorServiceManager.getInstance().getConfigService().getStringValue("testDhcpFilePath"));
        		LogManager.logInfo("Executing test_dhcp script - " + DirectorServiceManager.getInstance().getConfigService().getStringValue("testDhcpFilePath"));
            	// wait one second or output to save
            	Thread.sleep(1000);
            	LogManager.logInfo("Reading output file  - " + DirectorServiceManager.getInstance().getConfigService().getValue("testDhcpOutputFilePath"));
               	byte[] data = null;
           	 	boolean fileFound = false;
           	 	int fileCount = 0;
           	 	int countLimit = 15;
           	 	// Up to 15 reads, 3 seconds apart, each failure logged with its retry number. Only
           	 	// a missing file is retried.
           	 	while (!fileFound && fileCount < countLimit) {
           	 		try {
		        		data = Utils.readFile(new File(fileDir));
		        		fileFound = true;
		        		LogManager.logInfo("File found");
           	 		}
           	 		catch (FileNotFoundException fe) {
           	 			LogManager.logError("File Not Found " + fileDir.toString() + " retry : " + fileCount);
           	 			fileCount ++;
           	 			Thread.sleep(3000);
           	 		}
           	 	}
           	 	
            	// When all attempts fail, fileFound stays false and the method falls through to
            	// the error log and null.
            	if (fileFound) {
            		String content = new String(data, "UTF-8");
            		LogManager.logDebug("File Content \n ------------------- \n " + content);
            		Thread.sleep(100);
            		LogManager.logInfo("Executing delete command - " + DirectorServiceManager.getInstance().getConfigService().getStringValue("deleteInfoFile"));
            		// The configured deleteInfoFile command is run after the read and before the
            		// content check, so it runs even when the content turns out empty.
            		rt.exec(DirectorServiceManager.getInstance().getConfigService().getStringValue("deleteInfoFile"));
            		if (!Utils.checkNullEmpty(content)) {
            			// Same parse as the Windows branch: the text between the first colon and
            			// the next newline.
            			return content.split(":")[1].split("\n")[0];
            		}
            		else {
            			LogManager.logError("Empty output file found.");
            		}
            	}
            }
            catch(IOException | InterruptedException e) {
            	LogManager.logError("Error in running test dhcp file", e);
            }
            finally {
            	getConfigService().toggleIoProcessing(false);
            }
        }
        
        // Reached on every failure path: missing file, empty content or a caught IO or interrupt
        // error.
        LogManager.logError("Error on finding dual nic dhcp range.");
        return null;
        
    }
    
    /**
     * Clean array.
     *
     * @param array the array
     * @return the string[]
     */
    public static String[] cleanArray(String[] array){
        // Drops null, empty and whitespace-only entries and keeps the order of the rest, so the
        // fixed line indexes used by getNetworkData do not shift when the file has blank lines,
        // such as the blank line before "ip2:" written by saveNetworkData.
        return Arrays.stream(array).filter(x -> !StringUtils.isBlank(x)).toArray(String[]::new);
    }

    /**
     * Sets the network config.
     *
     * @param restNetworkConfig the new network config
     */
    private void setNetworkConfig(RestNetworkConfig restNetworkConfig) {
        this.networkConfig = restNetworkConfig;
    }

    /**
     * Gets the udp ip, multicast IP.
     *
     * @return the udp ip, multicast IP
     */
    public String getUdpIp() {
        return udpIp;
    }

    /**
     * Sets the udp ip, multicast IP.
     *
     * @param udpIp the new udp ip, multicast IP
     */
    public void setUdpIp(String udpIp) {
        // Also set by getNetworkData to the trimmed last-in-block address of the primary subnet.
        this.udpIp = udpIp;
    }

    /**
     * Gets the mac address.
     *
     * @return the mac address
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Sets the mac address.
     *
     * @param macAddress the new mac address
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }
    
    /**
     *  function to save network data to the config file.
     *
     * @param config the config
     * @return the network data
     * @throws AppException 
     */
    public RestNetworkConfig saveNetworkData(RestNetworkConfig config) throws AppException {
    	// Any exception in the body, including the range and address-in-use AppExceptions thrown
    	// below, is caught at the end and rethrown as a new AppException carrying the same
    	// message.
    	try {
	        // Defaults are filled in before anything else, so the returned config carries them
	        // whichever branch runs.
	        setDefaultConfigurationSettings(config);
	        
	        
	        // The stored IP is read before any setValue below overwrites it, so it still holds the
	        // previous address for the change check. The setting must exist, since trim is called
	        // on it.
	        String currentIp = ((String)DirectorServiceManager.getInstance().getConfigService().getValue("apiControllerIp")).trim();
	        // The IP, gateway and subnet must be non-null; a null one throws, which the outer
	        // catch turns into an AppException.
	        String ip = config.getIp().trim();
	        String gateway = config.getGateway().trim();
	        String subnet = config.getSubnet().trim();
	        
	        // Second NIC values that are blank become null, which later store as empty strings.
	        String ip2 = Utils.checkNullEmpty(config.getIp2()) ? null : config.getIp2().trim();
	        String subnet2 = Utils.checkNullEmpty(config.getSubnet2()) ? null : config.getSubnet2().trim();
	        String mac2 = Utils.checkNullEmpty(config.getMac2()) ? null : config.getMac2().trim();
	        
	        String homeDir = DirectorServiceManager.getInstance().getConfigService().getHomeDir();
	        
	        // On Windows the settings are written to the local infoData file and the config
	        // service, then the method returns with no command run and no reboot.
	        if (Os.isFamily("windows")) {
	       		 String fileDir = homeDir + File.separator + "infoData";
	             // Opening the PrintWriter creates the file or empties an existing one. The line
	             // keys written here are later split off by stripKeyPrefix.
	             PrintWriter writer = new PrintWriter(fileDir, "UTF-8");
	            writer.println("ip1:" + ip);
	            writer.println("sub1:" + subnet);
	            writer.println("gateway1:" + gateway);
	            writer.println("dns:" + config.getDns());
	            writer.println("type:" + (config.getDhcp() ? "dhcp" : "static"));
	            String macAddr = SystemInfo.getMAC();
	            macAddr = macAddr.replaceAll("-", ":");
	            writer.println("mac:" + macAddr);
	            writer.println("hostname:" + config.getHostName());
	            // The second NIC block is written only when IP, subnet and MAC are all present.
	            // Dashes in the MAC are turned into colons, for example "AA-BB-CC" becomes
	            // "AA:BB:CC".
	            if (!Utils.checkNullEmpty(ip2) && !Utils.checkNullEmpty(subnet2) && !Utils.checkNullEmpty(mac2)) {
		            writer.println("\nip2:" + ip2);
		            writer.println("sub2:" + subnet2);
		            writer.println("type2:static");
		            mac2 = mac2.replaceAll("-", ":");
		            writer.println("mac2:" + mac2);
	            }
	            writer.close();
	            // inRange compares the new IP with the previously stored IP and subnet. It must
	            // run before the values below are overwritten, or it would compare the new IP with
	            // itself.
	            if(!Utils.checkNullEmpty(DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerIp")) && !Utils.checkNullEmpty(DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerSubnet"))) {
		        	config.setInRange(checkIpRange(ip, DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerIp").trim(), DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerSubnet").trim()));
		        }
	            // A static config stores its values; DHCP clears the four primary fields to empty
	            // strings.
	            if (!config.getDhcp()) {
		        	DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerIp", ip, false);
		        	DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerSubnet", subnet, false);
		        	DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerGateway", gateway, false);
		        	DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerDns", config.getDns(), false);
	            }
	            else {
	            	DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerIp", "", false);
		        	DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerSubnet", "", false);
		        	DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerGateway", "", false);
		        	DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerDns", "", false);
	            }
	            
	            // On this path a backup is written and the config saved every time, changed or
	            // not.
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerDHCP", config.getDhcp(), false);
	            DirectorServiceManager.getInstance().getConfigService().createBackupFile();
	            DirectorServiceManager.getInstance().getConfigService().saveConfig();
	            return config;
	        }
	        
	        // The host name files are rewritten only when the requested name differs from
	        // /etc/hostname.
	        if (!Utils.checkEquals(getHostName(), config.getHostName())) {
	        	saveHostName(config.getHostName());
	        }
	        
	        // command to run
	        String[] run = new String[0];
	        Runtime rt = Runtime.getRuntime();
	        
	        // Static path: the IP is validated, the set command gets the full argument list, and
	        // the values are stored.
	        if (!config.getDhcp()) {
	            LogManager.logInfo("DHCP not checked");
	            LogManager.logInfo("current Ip" + currentIp);
	            LogManager.logInfo("New Ip" + ip);
	
	            if (!checkIpRange(ip, gateway, subnet)) {
	                String errorMsg = serviceManager.getLanguageService().getString("ipAddressOutOfRange");
	                throw new AppException(String.format(errorMsg, ip));
	            }
	
	            // The reachability probe runs only when the IP actually changes, so re-saving the
	            // current address is never refused as in use.
	            if (!Utils.checkEqualsIgnoreNullAndCase(currentIp, ip)) {
	        
	                // checkIp also returns true on lookup errors, so an unresolvable address is
	                // refused here as well.
	                if (checkIp(ip)) {
	                    String errorMsg = serviceManager.getLanguageService().getString("IpAddressInUse");
	                    errorMsg = String.format(errorMsg, ip);
	                    System.out.println(errorMsg);
	                    throw new AppException(errorMsg);
	                }
	            }
	            // Argument order for the set command: IP, subnet, gateway, network IP, multicast
	            // IP, DNS. The network and multicast values are taken from the incoming config as
	            // they are; they are not recomputed here.
	            List<String> configArgs = new ArrayList<>(Arrays.asList(ip, subnet, gateway,
	                    config.getNetworkIp(), config.getMulticastIp(), config.getDns()));
	            // The second NIC's IP and subnet are appended only as a pair, using the untrimmed
	            // values from the config.
	            if (!Utils.checkNullEmpty(config.getIp2()) && !Utils.checkNullEmpty(config.getSubnet2())) {
	            	configArgs.add(config.getIp2());
	            	configArgs.add(config.getSubnet2());
	            }
	            // Each value stays one array element, so a value containing spaces is not split
	            // again.
	            String[] configCommand = buildCommand(DirectorServiceManager.getInstance().getConfigService().getValue("setInfoFile"), configArgs);
	            LogManager.logInfo("Set Config Command: ");
	            LogManager.logInfo(String.join(" ", configCommand));
	            run = configCommand;
	            // As on Windows, inRange is computed against the old stored IP and subnet before
	            // they are replaced.
	            if(!Utils.checkNullEmpty(DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerIp")) && !Utils.checkNullEmpty(DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerSubnet"))) {
		        	config.setInRange(checkIpRange(ip, DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerIp").trim(), DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerSubnet").trim()));
		        }
	            
	            // inRange2 checks the new second IP against the old stored second NIC. ip2 may be
	            // null here, in which case checkIpRange reports true.
	            if(!Utils.checkNullEmpty(DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerIp2")) && !Utils.checkNullEmpty(DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerSubnet2"))) {
	        		config.setInRange2(checkIpRange(ip2, DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerIp2").trim(), DirectorServiceManager.getInstance().getConfigService().getStringValue("apiControllerSubnet2").trim()));
		        }
	            
	            // These values are written to the in-memory config only; they reach disk through
	            // saveConfig after the commands have run.
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerIp", ip, false);
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerSubnet", subnet, false);
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerGateway", gateway, false);
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerDns", config.getDns(), false);
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerIp2", ip2 == null ? "" : ip2, false);
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerSubnet2", subnet2 == null ? "" : subnet2, false);
	            
	        } else {
	            // DHCP path: the primary fields are cleared and only the second NIC values, if
	            // any, are passed to the set command.
	            LogManager.logInfo("DHCP checked");
	            
	        	// Clearing to empty strings lets later persistApiControllerConfig comparisons see
	        	// the DHCP-learned addresses as changes.
	        	DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerIp", "", false);
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerSubnet", "", false);
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerGateway", "", false);
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerDns", "", false);     
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerIp2", ip2 == null ? "" : ip2, false);
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerSubnet2", subnet2 == null ? "" : subnet2, false);
	           
	            // With no second NIC the set command runs with no arguments at all.
	            List<String> configArgs = new ArrayList<>();
	            if (!Utils.checkNullEmpty(config.getIp2()) && !Utils.checkNullEmpty(config.getSubnet2())) {
	            	configArgs.add(config.getIp2());
	            	configArgs.add(config.getSubnet2());
	            }
	            // The command here is read with getStringValue, while the static path uses
	            // getValue; buildCommand accepts either through String.valueOf.
	            run = buildCommand(DirectorServiceManager.getInstance().getConfigService().getStringValue("setInfoFile"), configArgs);
	        }
	
	        // Execute the shell files that are responsible for configuring the IP
	        try {
	        	// The IO flag stays raised across the delete, the wait, the set command and the
	        	// config save, so the reboot thread below waits for all of them.
	        	getConfigService().toggleIoProcessing(true);
	            // call config for the file
	            rt.exec(DirectorServiceManager.getInstance().getConfigService().getStringValue("deleteInfoFile"));
	            LogManager.logInfo("Executing delete.sh");
	            // wait for 1 seconds for delete to finish before setting new config
	            Thread.sleep(1000);
	            // rewrite file with updated config
	            rt.exec(run);
	            // exec returns as soon as the set process has started; the sleep after this block
	            // and the reboot thread's polling give it time to run.
	            LogManager.logInfo("Executing: " + String.join(" ", run));
	            
	            // The DHCP flag is stored and the config saved only when both commands started; an
	            // IOException skips the save.
	            DirectorServiceManager.getInstance().getConfigService().setValue("apiControllerDHCP", config.getDhcp(), false);
	            DirectorServiceManager.getInstance().getConfigService().createBackupFile();
	            DirectorServiceManager.getInstance().getConfigService().saveConfig();
	        }
	        catch(IOException | InterruptedException e) {
	            // A failure to start a command is only logged, and the method still goes on to
	            // schedule the reboot.
	            LogManager.logError("Error in running delete file", e);
	        }
	        finally {
	        	getConfigService().toggleIoProcessing(false);
	        }
	        
	        // This one second pause happens on the caller's thread after the flag has been cleared
	        // and before the reboot thread starts.
	        Thread.sleep(1000);
	
	        // Restart the device
	        Thread t = new Thread(() -> {
	            try {
	            	int retryCount = 0;
	            	LogManager.logInfo("Check if any IO script is processing " + getConfigService().isIoScriptProcessing());
	            	// Waits at most 10 × 500 ms = 5 seconds for other IO work; after that the
	            	// reboot runs anyway.
	            	while (getConfigService().isIoScriptProcessing() && retryCount < 10) {
	            		retryCount ++;
	            		LogManager.logInfo("Waiting for IO operations to finish before reboot");
	            		Thread.sleep(500);
	            	}
	            	LogManager.logInfo("Executing reboot");
	                // The reboot runs on a separate thread, so the caller gets the config back
	                // before the device restarts.
	                rt.exec(DirectorServiceManager.getInstance().getConfigService().getStringValue("reboot"));
	            }
	            catch(Exception e) {
	                LogManager.logError("Error rebooting after network settings changed", e);
	            }
	        });
	        // The thread is started and not joined; errors in it are only logged.
	        t.start();
	        return config;
    	}
    	catch(Exception e) {
    		// A checked or runtime failure is wrapped into AppException with only its message, so
    		// the original stack is kept only in the log.
    		LogManager.logError("Configure API controller IP:", e);
    		throw new AppException(e.getMessage());
    	}
    }
    
    /**
     * Returns true when the address answers a reachability probe within 500 ms. The TTL of 1 keeps
     * the probe from passing a router. If the address is not on a local interface,
     * getByInetAddress gives null and the probe may use any interface. Any error counts as in use
     * and returns true.
     */
    public boolean checkIp(String ip) {
    	try {
	    	InetAddress inet = InetAddress.getByName(ip);
	    	return inet.isReachable(NetworkInterface.getByInetAddress(inet), 1, 500);
    	}
    	catch(Exception e) {
    		LogManager.logError("Error in checkIp", e);
    		return true;
    	}
    }
    
    /**
     * Returns true when no config is cached, so callers are not blocked before the network data
     * has loaded.
     */
    public boolean checkIpRangeWithDirector(String deviceIp) {
    	if (getNetworkConfig() == null) {
    		return true;
    	}
    	String usbNicIp = null;
    	String usbNicSubnet = null;
    	
    	// The second NIC is used when it has an IP, otherwise the primary one. The device IP is
    	// then checked against that NIC's own address and mask.
    	if (Utils.checkNullEmpty(getNetworkConfig().getIp2())) {
    		usbNicIp = getNetworkConfig().getIp();
        	usbNicSubnet = getNetworkConfig().getSubnet();
    	}
    	else {
    		usbNicIp = getNetworkConfig().getIp2();
    		usbNicSubnet = getNetworkConfig().getSubnet2();
    	}
    	return checkIpRange(deviceIp, usbNicIp, usbNicSubnet);
    }
    
    /**
     * Pseudo function to determine if the given IP address is within the given range.
     * 
     */
    public boolean checkIpRange(String ip, String gateway, String subnet){
        try {
            // Any missing input is treated as in range, so callers with incomplete data are never
            // refused here.
            if (Utils.checkNullEmpty(ip) || Utils.checkNullEmpty(gateway) || Utils.checkNullEmpty(subnet) ) {
                return true;
            }
            SubnetUtils.SubnetInfo sub = new SubnetUtils(gateway, subnet).getInfo();
            return sub.isInRange(ip);
        }
        catch(Exception e) {
            // Malformed addresses or masks make SubnetUtils throw, and that counts as out of
            // range.
            LogManager.logError("Error in checkIpRange", e);
            return false;
        }
    }
    
    /**
     * Sets the default configuration settings.
     *
     * @param restConfig the new default configuration settings
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void setDefaultConfigurationSettings(RestNetworkConfig restConfig) throws IOException {
        // Each default comes from the config service; the IP, mask, gateway and DNS for both NICs
        // fall back to the DirectorConstants values when the setting is empty.
        restConfig.setDefaultIp(serviceManager.getConfigService().getStringValue("defaultIpAddr"));
        if (Utils.checkNullEmpty(restConfig.getDefaultIp())) {
        	restConfig.setDefaultIp(DirectorConstants.DEFAULT_IP_ADDRESS);
        }
        restConfig.setDefaultSubnet(serviceManager.getConfigService().getStringValue("defaultMask"));
        if (Utils.checkNullEmpty(restConfig.getDefaultSubnet())) {
        	restConfig.setDefaultSubnet(DirectorConstants.DEFAULT_MASK);
        }
        restConfig.setDefaultGateway(serviceManager.getConfigService().getStringValue("defaultGateway"));
        if (Utils.checkNullEmpty(restConfig.getDefaultGateway())) {
        	restConfig.setDefaultGateway(DirectorConstants.DEFAULT_GATEWAY);
        }
        restConfig.setDefaultDns(serviceManager.getConfigService().getStringValue("defaultDns"));
        if (Utils.checkNullEmpty(restConfig.getDefaultDns())) {
        	restConfig.setDefaultDns(DirectorConstants.DEFAULT_DNS);
        }
        // The reboot time, default DHCP flag and default host name are copied as stored, with no
        // fallback value.
        restConfig.setRebootTime(serviceManager.getConfigService().getLongValue("rebootTime"));
                
        restConfig.setDefaultDhcp(serviceManager.getConfigService().getBooleanValue("defaultDhcp"));
        restConfig.setDefaultHostname(serviceManager.getConfigService().getStringValue("defaultHostname"));
        
        restConfig.setDefaultIp2(serviceManager.getConfigService().getStringValue("defaultIpAddr2"));
        if (Utils.checkNullEmpty(restConfig.getDefaultIp2())) {
        	restConfig.setDefaultIp2(DirectorConstants.DEFAULT_IP_ADDRESS2);
        }
        restConfig.setDefaultSubnet2(serviceManager.getConfigService().getStringValue("defaultMask2"));
        if (Utils.checkNullEmpty(restConfig.getDefaultSubnet2())) {
        	restConfig.setDefaultSubnet2(DirectorConstants.DEFAULT_MASK2);
        }
    }
    
    /**
     * Strip key prefix.
     *
     * @param val the val
     * @return the string
     */
    private String stripKeyPrefix(String val) {
        return val.substring(val.indexOf(":") + 1);
    }
    
    /**
     * Builds a command array from the configured command and the given arguments,
     * each argument being passed as a single element.
     *
     * @param command the configured command
     * @param args the arguments
     * @return the command array
     */
    private static String[] buildCommand(Object command, List<String> args) {
        List<String> cmd = new ArrayList<>();
        // The configured command is split on whitespace, so it may carry its own fixed arguments.
        // A null command becomes the single token "null".
        StringTokenizer st = new StringTokenizer(String.valueOf(command));
        while (st.hasMoreTokens()) {
            cmd.add(st.nextToken());
        }
        for (String arg : args) {
            // Each argument is trimmed and empty ones are dropped, so a missing value never leaves
            // a blank argument. A null argument becomes the text "null".
            String value = String.valueOf(arg).trim();
            if (!value.isEmpty()) {
                cmd.add(value);
            }
        }
        return cmd.toArray(new String[0]);
    }
    
    /**
     * Gets the host name.
     *
     * @return the host name
     */
    public String getHostName() {
        LogManager.logInfo("Get Host Name");
        // The host name is read from /etc/hostname, trimmed. It stays null when the file is empty
        // or cannot be read.
        File hostnameFile = new File("/etc/hostname");
        String hostName = null;
        try {
            byte[] data = Utils.readFile(hostnameFile);
            String hostnameFileContent = new String(data, "UTF-8");
            // Only non-empty content replaces the null default.
            if (!Utils.checkNullEmpty(hostnameFileContent)) {
                hostName = hostnameFileContent.trim();
            }
        } catch (IOException e) {
            LogManager.logError("Error host name file" + e.getMessage());
        }
        
        // check host name with /etc/hosts
        File hostsFile = new File("/etc/hosts");
        try {
            byte[] data = Utils.readFile(hostsFile);
            String hostsFileContent = new String(data, "UTF-8");
            if (!Utils.checkNullEmpty(hostsFileContent)) {
                hostsFileContent = hostsFileContent.trim();
                String[] lines = hostsFileContent.split("\n");
                try {
                    if (!Utils.checkEquals(lines[1].split("\t")[1].trim(), hostName)) {
                        LogManager.logError("Error hosts file : Hostnames not equal");
                    }
                }
                catch(Exception e) {
                    LogManager.logError("Error hosts file" + e.getMessage());
                }
            }
        } catch (IOException e) {
            LogManager.logError("Error host name file" + e.getMessage());
        }
        
        return hostName;
    }
    
    /**
     * Always returns null; the outcome is visible only in the log and in the files themselves.
     */
    public String saveHostName(String hostname) {
        // The old name is read before /etc/hostname is overwritten, so it can be found and
        // replaced in /etc/hosts.
        String oldHostname = getHostName();
        
        LogManager.logInfo("Save Host Name");
        File hostnameFile = new File("/etc/hostname");
        try {
            // The new name is written without a trailing newline, using the platform's default
            // charset.
            Utils.saveAsFile(hostnameFile, hostname.getBytes());
            
            // check host name with /etc/hosts
            File hostsFile = new File("/etc/hosts");
            try {
                byte[] data = Utils.readFile(hostsFile);
                String hostsFileContent = new String(data, "UTF-8");
                if (!Utils.checkNullEmpty(hostsFileContent)) {
                	// Without a match the content is written back unchanged, unless the fallback
                	// below finds a name.
                	String newHostsFileContent = hostsFileContent;
                	// check if hosts file contains previous hostname
                	if (hostsFileContent.contains(oldHostname)) {
                		// Every occurrence of the old name is replaced, including any inside
                		// longer names.
                		newHostsFileContent = hostsFileContent.replace(oldHostname, hostname);
                	}
                	// hostname in hosts file does not match with hostname in hostname file
                	else {
                		// Fallback when /etc/hosts does not contain the old name: the name is
                		// taken from the second field of the second tab-separated line, as in
                		// getHostName.
                		hostsFileContent = hostsFileContent.trim();
                        String[] lines = hostsFileContent.split("\n");
                        try {
                        	oldHostname = lines[1].split("\t")[1].trim();
                        	LogManager.logInfo("Hostname in hosts file : " +  oldHostname);
                        	newHostsFileContent = hostsFileContent.replace(oldHostname, hostname);
                        }
                        catch(Exception e) {
                            LogManager.logError("Error hosts file" + e.getMessage());
                        }
                	}
                	
                	// The hosts file is rewritten whenever it was non-empty, and the log line
                	// re-reads the name from /etc/hostname.
                	Utils.saveAsFile(hostsFile, newHostsFileContent.getBytes());
                    LogManager.logInfo("Updated Host Name - " + getHostName());
                }
            } catch (IOException e) {
                LogManager.logError("Error reading/writing hosts file" + e.getMessage());
            }
        } catch (IOException e) {
            LogManager.logError("Error writing hosts file" + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * Applies the stored network config after an import and reboots the device.
     */
    @SuppressWarnings("unchecked")
	public Map<String, Object> configureNetworkIp(Map<String, Object> oldConfigMap)
                throws FileNotFoundException, UnsupportedEncodingException {
        
        // The config is reloaded first, so the values read below come from the imported file
        // rather than the previous in-memory state. The result map always holds "result" = true;
        // "dhcp" is added on the DHCP path, and "ip" and possibly "isInRange" on the static path.
        Map<String, Object> resultMap = new HashMap<>();
        
        // READ CONFIG
        serviceManager.getConfigService().initConfig();
        
        boolean dhcp = true;
        // A missing DHCP flag is logged and the device is configured for DHCP.
        if (!Utils.checkNullEmpty(getConfigService().getBooleanValue("apiControllerDHCP"))) {
            dhcp = getConfigService().getBooleanValue("apiControllerDHCP");
        }
        else {
            LogManager.logError("apiControllerDHCP not found, configured as true");
        }
        
        // On Windows the infoData file is opened, which creates or empties it, and filled from
        // config.json only when that file exists. No command is run and no reboot is scheduled.
        if (Os.isFamily("windows")) {
	   		String fileDir = getConfigService().getHomeDir() + File.separator + "infoData";
	        PrintWriter writer = new PrintWriter(fileDir, "UTF-8");
	        File configFile = new File(getConfigService().getHomeDir() + File.separator + "config.json");
	        if (configFile.exists()) {
				// The values are read straight from config.json on disk, not from the reloaded
				// config service.
				Map<String, String> fileValues = (Map<String, String>)Utils.readJson(configFile, Map.class);
				writer.println("ip1:" + fileValues.get("apiControllerIp"));
		        writer.println("sub1:" + fileValues.get("apiControllerSubnet"));
		        writer.println("gateway1:" + fileValues.get("apiControllerGateway"));
		        writer.println("dns:" + fileValues.get("apiControllerDns"));
			 	writer.println("type:" + (dhcp ? "dhcp" : "static"));
			 	String macAddr = SystemInfo.getMAC();
		        macAddr = macAddr.replaceAll("-", ":");
		        writer.println("mac:" + macAddr);
		        writer.close();
			}
        }
        
        // Run Config
        String runCommand = "";
        List<String> runArgs = new ArrayList<>();
        // DHCP path: the four primary fields are cleared and the set command gets no primary
        // arguments.
        if (dhcp) {
            // set project ip field to empty
            LogManager.logInfo("configuring DHCP");
            // Compared before the fields are cleared below, so clearing them is saved.
            boolean changed = !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("apiControllerIp"), "") ||
                    !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("apiControllerSubnet"), "") ||
                    !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("apiControllerGateway"), "") ||
                    !Utils.checkEqualsIgnoreNull(getConfigService().getStringValue("apiControllerDns"), "");
            // The changed flag was computed before these writes, so clearing values that were
            // already empty causes no backup or save.
            getConfigService().setValue("apiControllerIp", "", false);
            getConfigService().setValue("apiControllerSubnet", "", false);
            getConfigService().setValue("apiControllerGateway", "", false);
            getConfigService().setValue("apiControllerDns", "", false);


            // save config according to project settings
            if (changed) {
                // Each real change writes a backup before saving, as in
                // persistApiControllerConfig.
                getConfigService().createBackupFile();
                getConfigService().saveConfig();
            }

            runCommand = getConfigService().getStringValue("setInfoFile");
            resultMap.put("dhcp", true);
        }
        else {
            // Static path: the stored address values are used as they are. The network and
            // multicast addresses are derived from the IP and subnet, so both must be dotted
            // four-part strings.
            String ip = getConfigService().getStringValue("apiControllerIp");
            String subnet = getConfigService().getStringValue("apiControllerSubnet");
            String gateway = getConfigService().getStringValue("apiControllerGateway");
            String dns = getConfigService().getStringValue("apiControllerDns");


            // Compute Network IP and Multicast IP
            String networkIp = computeNetworkIp(ip, subnet);
            String multicastIp = computeMulticastIp(ip, subnet);

            runCommand = getConfigService().getStringValue("setInfoFile");
            // Same argument order as in saveNetworkData: IP, subnet, gateway, network IP,
            // multicast IP, DNS.
            runArgs.addAll(Arrays.asList(ip, subnet, gateway, networkIp, multicastIp, dns));
            
            // isInRange compares the imported IP with the gateway and subnet of the config as it
            // was before the import, and is only added when both old values exist.
            if (oldConfigMap.containsKey("apiControllerGateway") && oldConfigMap.containsKey("apiControllerSubnet")) {
            	resultMap.put("isInRange", checkIpRange(ip, Utils.getString(oldConfigMap.get("apiControllerGateway")).trim(), Utils.getString(oldConfigMap.get("apiControllerSubnet")).trim()));
            }
            resultMap.put("ip", ip);
        }
        
        String ip2 = getConfigService().getStringValue("apiControllerIp2");
        String subnet2 = getConfigService().getStringValue("apiControllerSubnet2");
        // The second NIC pair is appended on either path when both values are set. On the DHCP
        // path it then forms the whole argument list.
        if (!Utils.checkNullEmpty(ip2) && !Utils.checkNullEmpty(subnet2)) {
        	runArgs.add(ip2);
        	runArgs.add(subnet2);
        }
        // Run Configure IP Command
        if (!Os.isFamily("windows")) {
            // Non-Windows only: the set command starts and exec returns at once. A start failure
            // is logged, and the reboot is still scheduled.
            Runtime rt = Runtime.getRuntime();
            try {
            	// The flag is lowered as soon as exec returns, so the reboot thread's wait loop
            	// may find it already cleared.
            	getConfigService().toggleIoProcessing(true);
                // call config for the file
                rt.exec(buildCommand(runCommand, runArgs));
            }
            catch(IOException e) {
                LogManager.logError("Error setting network config on import", e);
            }
            finally {
            	getConfigService().toggleIoProcessing(false);
            }
            
            Thread t = new Thread(() -> {
                try {
                	int retryCount = 0;
                	LogManager.logInfo("Check if any IO script is processing " + getConfigService().isIoScriptProcessing());
                	// Waits at most 10 × 500 ms = 5 seconds for IO work flagged elsewhere, then
                	// reboots regardless.
                	while (getConfigService().isIoScriptProcessing() && retryCount < 10) {
                		retryCount ++;
                		LogManager.logInfo("Waiting for IO operations to finish before reboot");
                		Thread.sleep(500);
                	}
                	LogManager.logInfo("Executing reboot");
                    rt.exec(DirectorServiceManager.getInstance().getConfigService().getStringValue("reboot"));
                }
                catch(Exception e) {
                    LogManager.logError("Error rebooting after import", e);
                }
            });
            t.start();
        }
    
        // "result" is true whether or not the command or the reboot started.
        resultMap.put("result", true);
    
        return resultMap;
    }
    
    /**
     * Check connection.
     *
     * @param ip the ip
     * @param port the port
     * @return the map
     */
    public Map<String, String> checkConnection(String ip, String port) {
        // The returned map holds exactly one entry: "error" with a message on failure, or
        // "success" with a localized message.
        Map<String, String> map = new HashMap<>();
        try {
            // Only IOException and NumberFormatException are caught here; any other exception from
            // the connection call reaches the caller.
            serviceManager.getSendTcpService().getConnection(ip, port);
        }
        catch(IOException | NumberFormatException ex) {
            LogManager.logError("Connection error : " + ex.getMessage());
            String message = ex.getMessage();
            // An IOException is reported with the localized not-connected text formatted with the
            // IP. A NumberFormatException keeps its own message.
            if (ex instanceof IOException) {
                message = serviceManager.getLanguageService().getString("assistant.deviceNotConnected");
                message = String.format(message, ip);
            }
            map.put("error", message);
            return map;
        }
        // Reaching this point only means getConnection returned without one of the caught
        // exceptions.
        map.put("success", serviceManager.getLanguageService().getString("connectedSuccessfully"));
      
        return map;
    }
    
    /**
     * Gets the network config.
     *
     * @return the network config
     */
    public RestNetworkConfig getNetworkConfig() {
        return networkConfig;
    }
    
    /**
     * Returns true when the second NIC's IP lies in the primary NIC's block, and false when no
     * config is cached or either IP is empty.
     */
    public boolean checkDualNicInRange() {
        RestNetworkConfig config = getNetworkConfig();
        if (config != null && !Utils.checkNullEmpty(config.getIp()) && !Utils.checkNullEmpty(config.getIp2())) {
        	// The primary IP serves as the block address for SubnetUtils. An empty primary subnet
        	// makes checkIpRange return true.
        	return checkIpRange(config.getIp2(), config.getIp(), config.getSubnet());
        }

        return false;
    }
    
    
}
