package com.valleto.director.services;

import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.domains.Device;
import com.valleto.director.enums.DeviceStreamType;
import com.valleto.director.enums.VideoMode;
import com.valleto.director.enums.VideoStretchType;
import com.valleto.director.rest.RestVideoWallDefaultConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrTokenizer;

/**
 * Builds and runs "join wall" commands that put a decoder into one tile of a video wall fed by an
 * encoder. Token layout: [1] mode, [2] encoder name, [3] decoder name, [4] grid as
 * <columns>x<rows>, [5] 1-based tile number, then optional "size" and "bezel" groups.
 */
public class VideoWallCommand extends DirectorServiceBase {
	
	/**
	 * Defaults for the client side. The bezelLimit setting is a percentage, so 10 becomes 0.1.
	 */
	public RestVideoWallDefaultConfig getConfig() {
		RestVideoWallDefaultConfig rest = new RestVideoWallDefaultConfig();
		
		rest.setBezelLimit(Utils.getDouble(getConfigService().getValue("bezelLimit")) / 100d);	// bezel limit as a fraction
		rest.setMinBezelLimit(DirectorConstants.DEFAULT_MIN_BEZEL_LIMIT);	// minimum viewable window is 1 pixel or less
		
		rest.setMinDisplayWidth(Utils.getDouble(getConfigService().getValue("vw_minWidth")));  // min width for the virtual display
		rest.setDefaultHeightWidthRatio(Utils.getDouble(getConfigService().getValue("vw_defaultHeightWidthRatio")));	// default height:width ratio for the virtual display
		
		// Derived rather than configured: a minimum width of 160 with a ratio of 0.5625 gives a
		// minimum height of 90.
		rest.setMinDisplayHeight(rest.getMinDisplayWidth() * rest.getDefaultHeightWidthRatio());// min height for the virtual display
		
		return rest;
	}
	/**
	 * Queues only the settings that differ from what the decoder already holds. They are sent as
	 * one newline-joined block to the decoder, and then the decoder is marked as in video-wall
	 * mode. A validation failure throws DataException before anything is sent.
	 */
	public String executeStandardVideoWallCommand( String command ) throws ConnectionFailedException, CommandFailedException, DataException {
		
		//Set default local variables 
		int displayWidth = 0;
		int viewWidth = 0;
		int displayHeight = 0;
		int viewHeight = 0;
		
		// validate must run before tokens[2] to tokens[5] are read below.
		String [] tokens = parseCommand(command);
		// The bezel and size values are read from the raw command, so it loses the <cr> markers too.
		command = command.replaceAll("<cr>", "");
		
		//Validation logic
		String validationString = validate(tokens);
		if (!Utils.checkNullEmpty(validationString)) {
			throw new DataException(validationString);
		}
		String encoderName = tokens[2];
		String decoderName = tokens[3];
		
		Device encoder = getDataService().getDeviceByName(encoderName);
		Device decoder = getDataService().getDeviceByName(decoderName);
		
		String[] size = tokens[4].toLowerCase().split("x");
		int columnCount = Utils.getInt(size[0]) ;
		int rowCount = Utils.getInt(size[1]);

		// Tiles are numbered row by row. In a 4x2 grid (4 columns, 2 rows), tile 6 gives x = 5 / 4
		// = 1 and y = 5 % 4 = 1, so x is the zero-based row and y the zero-based column.
		int x = (Utils.getInt(tokens[5]) - 1) / columnCount;
		int y = (Utils.getInt(tokens[5]) - 1) % columnCount;
		
		List commands = new ArrayList();
		
		// Set the cropping settings
		String currentSettings = decoder.getCropSettings();
		// Format is lastRow_lastColumn_x_y, which is "1_3_1_1" for the example above. It must
		// match the decoder's stored format, or the enable command is queued on every join.
		String newSettings = (rowCount - 1) + "_" + (columnCount - 1) + "_" + x + "_" + y;
		if ( ! Utils.checkEquals(currentSettings, newSettings)) {
			commands.add("e e_vw_enable_" + (rowCount - 1) + "_" + (columnCount - 1) + "_" + x + "_" + y);
		}
		
		// Set the moninfo settings
		boolean skipGBParamSave = false;
		String currentMonSettings = decoder.getMonInfo();
		String newMonSettings = "";
		
		// Read from the raw command, not the tokens. The input order is display width, viewable
		// width, display height, viewable height. The stored and sent order puts viewable first,
		// so "bezel 1920 1880 1080 1040" becomes "1880_1920_1040_1080". With fewer than four
		// values nothing changes.
		if (command.contains(" bezel ")) {
			String[] arr = command.split(" bezel ");
			if ( arr.length == 2 ){
				String postBezelString = arr[1];
				String[] bezels = postBezelString.split(" ");
				if ( bezels.length >= 4 ){
					displayWidth =  Utils.getInt(bezels[0].trim());
					viewWidth = Utils.getInt(bezels[1].trim());
					displayHeight = Utils.getInt(bezels[2].trim());
					viewHeight = Utils.getInt(bezels[3].trim());
					newMonSettings = viewWidth + "_" + displayWidth + "_" + viewHeight + "_" + displayHeight;
					
					if ( !Utils.checkEquals(newMonSettings, currentMonSettings)) {
						commands.add("e e_vw_moninfo_" + newMonSettings);
					}
				}
			}		
		}
		else {
			//No Bezel setting is provided so set the  viewWidth, displayWidth, viewHeight, and displayHeight values to zero
			if (!Utils.checkEquals("0_0_0_0", currentMonSettings)) {
				// Without a bezel group the monitor info is reset to all zeros, unless it is
				// already zero.
				newMonSettings = "0_0_0_0";
				commands.add("e e_vw_moninfo_0_0_0_0");
			}
		}
		
		String resolution = null;
		String timingConvert = null;
		
		// Accepts "size original" or "size <width> <height> <rate>". The second form is rebuilt
		// as, for example, "1920x1080x60" to match the names in resolutionToTimingCode.
		if (command.contains(" size ")) 
		{
			String[] arr = command.split(" size ");
			
			if ( arr.length == 2 ){
				String postSizeString = arr[1];
				String[] sizeTokens = postSizeString.split(" ");
				
				if ( sizeTokens[0].toLowerCase().equals("original")) {
					resolution = "original";
				} else {
					//Reconstruct the resolution and validate
					if ( sizeTokens.length >= 3 ) {
						resolution = sizeTokens[0].trim() + "x" + sizeTokens[1].trim() + "x" + sizeTokens[2].trim() ;
					}
				}
					
				if (!Utils.checkNullEmpty(resolution)) {
					//If the resolution has changed only then add the command
					if (!Utils.checkEquals(resolution, decoder.getResolution())) {
						
						// An unsupported size aborts the whole command and no queued command is
						// sent. The crop and monitor values are stored on decoder only after the send.
						timingConvert = resolutionToTimingCode(resolution) ;
						if (timingConvert == null) {
							throw new DataException( String.format("join wall error [invalid size]")) ;
						}
						
						if (!Utils.checkEquals( timingConvert,  decoder.getvOutputTimingConvert())) {
							
							// Set the new timing convert code
							decoder.setvOutputTimingConvert(timingConvert);
							LogManager.logDebug("Resolution Settings for " + decoder.getName() + " Current Settings - " + decoder.getvOutputTimingConvert() + " New Settings - " + timingConvert);
									
							// add a sys command to set the timing convert and also make it persistent
							commands.add(String.format("echo %s > /sys/devices/platform/videoip/output_timing_convert", timingConvert));
							String gbParamCommand = String.format("gbparam s %s %s", "v_output_timing_convert", timingConvert);
							// Joined with ';' so that setting and saving the parameter stay on one
							// line of the block.
							commands.add(gbParamCommand + ";" + "gbparam save");
						}
					} 
				}
				
			}
		}

		if ( decoder.getStretchType() != VideoStretchType.STRETCH) {
			// If the stretch is not stretch then set it to stretch
			commands.add("e e_vw_stretch_type_2");
			skipGBParamSave = false;
		}
		// These run in the order queued: the ::a link is cleared and stopped before the ::v link
		// is pointed at the encoder's MAC address.
		commands.add("e e_reconnect::NULL::a");
		commands.add("e e_stop_link::a");
		
		commands.add("e e_reconnect::" + encoder.getMacAddress() + "::v");	// reconnect the video to the encoder
		
		if (decoder.getRotation() == 5 || decoder.getRotation() == 6) {
			// Reset the stretch rotation
			commands.add(String.format("e e_vw_rotate_%s", "0"));
		}
		
		// The list always holds at least the reconnect commands, so the block is never empty.
		// Empty entries after the first are skipped.
		String commandBlock = "";
		for( String cmd : (List<String>)commands) {
			if ( commandBlock == "" ) {
				commandBlock = cmd;
			} else {
				if (!Utils.checkNullEmpty(cmd)) {
					commandBlock += "\n" + cmd;
				}
			}
		}
		commands = new ArrayList();
		commands.add(commandBlock);
		serviceManager.getTCPService().executeCommands(decoder.getIpAddress(), skipGBParamSave, commands, true);
		
		// Reached only if executeCommands returns normally; if it throws, the stored crop, monitor
		// and modes stay unchanged. Without a bezel group the view and display values are zero.
		decoder.setCropSettings(rowCount - 1, columnCount - 1, x, y);
		if (!Utils.checkNullEmpty(newMonSettings)) {
			// Set the viewWidth, displayWidth, viewHeight, and displayHeight from bezel values specified - display_width viewable_width display_height vieable_height
			decoder.setMoninfo(viewWidth, displayWidth, viewHeight, displayHeight);
		}
		decoder.setHdmiMode(VideoMode.VIDEO_WALL);	// set hdmi mode on decoder
		decoder.setVideoMode(VideoMode.VIDEO_WALL);	// set video mode on decoder
		
		serviceManager.getMatrixService().updateAndNotifyMatrixChanges(encoder, true, DeviceStreamType.ALL, Utils.createList(decoder));
		return null;
	}
	
	/**
	 * Removes literal "<cr>" text, then splits on spaces, keeping quoted text as one token. Empty
	 * tokens are kept, so two adjacent spaces add an empty token and shift every later index.
	 */
	public String[] parseCommand(String cmd)
	{
		// Remove all <cr> characters;
		if (cmd.contains("<cr>"))
		{
			cmd = cmd.replaceAll("<cr>", "");
		}
		// Remove the leading and following spaces
		cmd = cmd.trim();
		StrTokenizer strToken = new StrTokenizer(cmd, StrMatcher.spaceMatcher(), StrMatcher.quoteMatcher());
		strToken.setIgnoreEmptyTokens(false);
		return strToken.getTokenArray();
	}
	
	//Return the timing convert code if the resolution is defind in our videowall resolution list 
	private String resolutionToTimingCode(String resolution)
	{
		// If the resolution was set to original then timing code was set to output source timing.		
		if (Utils.checkEqualsIgnoreNullAndCase(resolution, "Original")) return "10000000";
				
		// N*M resolution.
		//Returns N*M timing convert code if its listed as a resolution
		// Supported resolutions
		/*	1920x1080x50
			1280x720x60
			3840x2160x30
			1280x720x50
			1920x1080x60
		*/
		
		if (Utils.checkEqualsIgnoreNullAndCase(resolution, "3840x2160x30"))  return "8000005F";
			
		if (Utils.checkEqualsIgnoreNullAndCase(resolution, "1920x1080x60"))  return "80000010";
		
		if (Utils.checkEqualsIgnoreNullAndCase(resolution, "1920x1080x50"))  return "8000001F";
			
		if (Utils.checkEqualsIgnoreNullAndCase(resolution, "1280x720x60"))  return "80000004";
				
		if (Utils.checkEqualsIgnoreNullAndCase(resolution, "1280x720x50"))	 return "80000013";
		
		// Any other resolution gives null, which the caller turns into an invalid-size error.
		// Matching ignores case.
		return null;
	}
	
	/**
	 * Returns null when the command may run, otherwise the error text to report. Every mode needs
	 * a videowall license, four tokens, both devices and permission to join them. Only mode "wall"
	 * also gets the layout, position and bezel checks.
	 */
	public String validate( String[] tokens ) {
		if (!serviceManager.getLicenseService().isVideowallEnabled()) {
			return String.format("not supported");
		}
		
		String validStr = null;
		if  ( tokens.length < 4 ) {
			validStr = "join wall error [incomplete]";
		} else {
			String mode = tokens[1];
			switch (mode.toLowerCase()) {
				case "wall": 
					List tokensList = new ArrayList();
					for (String item : Arrays.asList(tokens)) {
						tokensList.add(item.toLowerCase());
					}
					// Additional tokens than standard expected
					if (tokensList.size() > 6 && !Utils.checkEqualsIgnoreNull(tokens[6],"size") && !Utils.checkEqualsIgnoreNull(tokens[6],"bezel")){
						
						// If the extra token is not size or bezel then return invalid command
						return "join wall error [invalid command]";
					}
					
					// Full form: "size W H R" fills indexes 6 to 9 and the bezel group 10 to 14,
					// giving 15 tokens. With "size original" the bezel group starts at 8, giving
					// 13 tokens.
					if (tokensList.contains("bezel") && tokensList.contains("size")) { 	// Check if there is a command sequence = size <resolution> bezel <width> <view> <height> <view>
						if (tokens.length < 15) {            						// Check if there size and bezel variables are correct and if there are enough number of parameters
							//- size and bezel
							boolean containsOriginal = containsOriginalSize(tokens);
							
							if (!containsOriginal) {
								return "join wall error [incomplete]";
							}
							
							if (tokens.length < 13) {
								return "join wall error [incomplete]"; 
							}    
						}     
						if (!Utils.checkEqualsIgnoreNullAndCase(tokensList.get(10),"bezel") && !Utils.checkEqualsIgnoreNullAndCase(tokensList.get(6),"size")) {
							return "join wall error [invalid command]"; 
						}
					} else if (tokensList.contains("bezel") && tokensList.contains("keep")) {							// Check if there is a command sequence = bezel <width> <view> <height> <view> keep size or just keep size
						if (tokens.length < 12) {															// Check if there size and bezel variables are correct and if there are enough number of parameters
							return "join wall error [incomplete]";														// check if there are enough arguments
						}
						if (!Utils.checkEqualsIgnoreNullAndCase(tokensList.get(6),"bezel") && Utils.checkEqualsIgnoreNullAndCase(tokensList.get(11),"keep")) {
							return "join wall error [invalid command]"; 
						}
					} else if (tokensList.contains("bezel") && !tokensList.contains("size")) {
						// Bezel only: "bezel" at 6 and its four values at 7 to 10, giving 11
						// tokens.
						if ( tokens.length < 11 ) return "join wall error [incomplete]"; // check if there are enough arguments
						//- bezel only, no size
						if (!Utils.checkEqualsIgnoreNullAndCase(tokensList.get(6),"bezel")) {
							return "join wall error [invalid command]"; 
						}
					} else if (tokensList.contains("size") && !tokensList.contains("bezel")) {
						// - size only specified
						//- size and keep or size only
						
						if (tokens.length < 10) {            						// Check if there size and bezel variables are correct and if there are enough number of parameters
							// Size only needs 10 tokens, or 8 for "size original".
							boolean containsOriginal = containsOriginalSize(tokens);
							
							if (!containsOriginal) {
								return "join wall error [incomplete]";
							}
							
							if (tokens.length < 8) {
								return "join wall error [incomplete]"; 
							}    
						}   
						
						if (!Utils.checkEqualsIgnoreNullAndCase(tokensList.get(6),"size")  ) {
							return "join wall error [invalid command]"; 
						}
					} else {
						if ( tokens.length < 6 ) return "join wall error [incomplete]"; 	// check if there are enough arguments
						
					}
					// A grid of "4x2" allows tiles 1 to 8. The grid may have at most 8 columns and
					// 5 rows.
					String[] pos = tokens[4].split("x");		// Get the display position in form of <columnNumber>x<rowNumber>
					
					if ( pos.length != 2 || Utils.checkNullEmpty(pos[0]) || Utils.checkNullEmpty(pos[1]) ) {
						return "join wall error [invalid display_position]";
					} else {
						int matrixRow = Utils.getIntegerValue(pos[1]);			// 1 to 5
						int matrixCol = Utils.getIntegerValue(pos[0]);			// 1 to 8
						
						if ( matrixCol < 1 || matrixCol > 8 ||  
							 matrixRow < 1 || matrixRow > 5 ||
							 Utils.getInt(tokens[5]) < 1 || Utils.getInt(tokens[5]) > (matrixRow * matrixCol) ) 
						{
							return "join wall error [invalid display_position]";
						} else {	
							if (tokensList.contains("bezel")) {
								int bezelIndex = Arrays.asList(tokens).indexOf("bezel");
								double bezelLimit = Utils.getDouble(getConfigService().getStringValue("bezelLimit")) / 100d;	// bezel limit as a fraction
								double minBezelLimit = DirectorConstants.DEFAULT_MIN_BEZEL_LIMIT;	// minimum viewable window is 1 pixel or less
								
								// With bezelLimit at 10% and a display width of 1920, the viewable
								// width must be 1728 to 1919. The bezel may take at most the limit
								// and must take at least one pixel. Height follows the same rule.
								int displayWidth =  Utils.getIntegerValue(tokens[bezelIndex+1]);
								int viewableWidth =  Utils.getIntegerValue(tokens[bezelIndex+2]);
								int displayHeight =  Utils.getIntegerValue(tokens[bezelIndex+3]);
								int viewableHeight =  Utils.getIntegerValue(tokens[bezelIndex+4]);
								
								// bezel validation
								if ( displayWidth <= 0 || 
									viewableWidth <= 0 || 
									displayHeight <= 0 || 
									viewableHeight <= 0 || 
									displayWidth < viewableWidth ||
									displayHeight < viewableHeight  ||
									viewableWidth < (displayWidth - displayWidth*bezelLimit) ||
									viewableWidth > (displayWidth - minBezelLimit) ||
									viewableHeight < (displayHeight - displayHeight*bezelLimit) ||
									viewableHeight > (displayHeight - minBezelLimit)
								)
								{
									return "join wall error [invalid bezel]";
								}
							}
						}
					}
					break;
			}
		}
		
		// Only the short-token case sets validStr; every other check above returns directly.
		if (validStr != null) {
			LogManager.logInfo("Validation failed " + validStr);
			return validStr;
		}
		
		// Verify that the encoder and decoder exist
		String encoderName = tokens[2];
		String decoderName = tokens[3];
		Device encoder = getDataService().getDeviceByName(encoderName);
		if ( encoder == null ) return String.format("join wall error [encoder '%s' not found]", encoderName);
		
		Device decoder = getDataService().getDeviceByName(decoderName);
		if ( decoder == null ) return String.format("join wall error [decoder '%s' not found]", decoderName);
		
		boolean permitted = serviceManager.getPermissionService().checkIfPermitted(encoder.getName(), decoder.getName());
		if ( ! permitted ) return String.format("join wall error [join not permitted]");
		
		return validStr;
	}
	
	/**
	 * True when some "size" token, in any case, is followed by "original". The loop stops one
	 * short of the end so tokens[i+1] always exists.
	 */
	private boolean containsOriginalSize( String[] tokens ) {
		if (tokens.length > 0) {
			for (int i = 0; i < tokens.length -1  ; i++) {
				if (tokens[i].toLowerCase().equals("size")) 	{
					if (tokens[i+1].toLowerCase().equals("original")){
						return true;
					}
				}
			}
		}
		return false;
	}
}
