/*
 * Backs the control UI's preset and device features, reaching other services through the
 * DirectorServiceManager singleton and declaring no fields. Presets are loaded by name or run as
 * scripts: placeholders are replaced, "state disabled" lines are expanded across a button group,
 * and the script runs either line by line or as one if/else-aware block, with mail notifications
 * on error or success. Other methods build QR and control UI links, list connected devices of a
 * group sorted by name, and pick a preview URL per device.
 */
package com.valleto.director.services;

import com.valleto.common.domains.CommonDeviceSummary;
import com.valleto.common.enums.NotificationType;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.controlui.ControlUIExecutionService;
import com.valleto.controlui.domains.RestControlUIElement;
import com.valleto.director.command.CommandRouter;
import com.valleto.director.command.PresetCommandHandler;
import com.valleto.director.domains.Device;
import com.valleto.director.enums.DisplayStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PresetControlUIService extends ControlUIExecutionService {
	
    public List<String> getPresetNames() {
        return DirectorServiceManager.getInstance().getPresetsService().getPresetNames();
    }

	public String loadPreset(String preset) {
		// Goes through the command router as the text command "preset load <name>", returning
		// whatever the parsed handler reports.
		return CommandRouter.getInstance().parseCommand("preset load " + preset).handle();
	}

	public String loadPreset(int source, String preset) {
		// Skips the command router: a new PresetCommandHandler gets the preset name as its command
		// and is run with handle(1).
		PresetCommandHandler handler = new PresetCommandHandler();
        handler.setCommand(preset);
		return handler.handle(1);
	}

	public String generatePresetUrl(String remoteIp, String preset) throws UnsupportedEncodingException {
		Object securityKey = DirectorServiceManager.getInstance().getSecurityKeyService().getSecurityKey(false);
		String key = Utils.checkNullEmpty(securityKey) ? "" : new StringBuilder("/").append(securityKey).toString();
		// URLEncoder uses form encoding, turning spaces into "+", so they are rewritten to %20 for
		// a path; a literal "+" is already %2B and unaffected.
		return "http://" + remoteIp + "/qr/" + URLEncoder.encode(preset, "UTF-8").replace("+", "%20") + key;
	}

	public List<CommonDeviceSummary> getDevices(String deviceGroup) {
	    List<CommonDeviceSummary> commonDeviceSummaries = new ArrayList<>();
		DirectorServiceManager.getInstance().getDataService().getDevices().forEach(device-> {
			// Only connected devices are listed; "ALL_DEVICES" takes all, "UNGROUPED" takes those
			// without groups, any other value is matched against group names. Role is "sender" for
			// encoders, otherwise "receiver".
			if(device.isConnected()) {
				if(deviceGroup.equals("ALL_DEVICES")) {
					commonDeviceSummaries.add(new CommonDeviceSummary(device.getName(),device.getMacAddress(), device.isEncoder() ? "sender" : "receiver"));
				}
				else if(deviceGroup.equals("UNGROUPED") && Utils.checkNullEmpty(device.getGroups())){
					commonDeviceSummaries.add(new CommonDeviceSummary(device.getName(),device.getMacAddress(), device.isEncoder() ? "sender" : "receiver"));

				}
				else {
					// Also reached for "UNGROUPED" when a device has groups, so it is then listed
					// only if a group is literally named that; a device is added once per matching
					// group.
					device.getGroups().forEach(group -> {
						if (group.getName().equals(deviceGroup))
							commonDeviceSummaries.add(new CommonDeviceSummary(device.getName(),device.getMacAddress(), device.isEncoder() ? "sender" : "receiver"));
					});
				}
			}
		});
        Collections.sort(commonDeviceSummaries, Comparator.comparing(CommonDeviceSummary::getName));
		return commonDeviceSummaries;
	}

	public String getDevicePreviewUrl(String deviceName) {

		// Encoders need a preview URL, preview enabled and an available source, and the
		// jpgImagePreview setting then picks a cached image URL over the device's own URL.
		// Decoders qualify with a connected display or monitor. Anything else, including a blank
		// name or unknown device, gets the placeholder image path.
		if (!Utils.checkNullEmpty(deviceName)) {
			Device device = DirectorServiceManager.getInstance().getDataService().getDeviceByName(deviceName);
			if (!Utils.checkNullEmpty(device)) {
				if (device.isEncoder() && !Utils.checkNullEmpty(device.getVideoPreviewUrl())
						&& device.isVideoPreviewEnabled() && device.getDisplayStatus() == DisplayStatus.SOURCE_AVAILABLE) {
					boolean previewImage = DirectorServiceManager.getInstance().getConfigService().getBooleanValue("jpgImagePreview");
					return previewImage ? DirectorServiceManager.getInstance().getDeviceService().generatePreviewCacheUrl(device.getName()) : device.getVideoPreviewUrl();
				} else if (device.isDecoder() && (device.getDisplayStatus() == DisplayStatus.MONITOR_CONNECTED || device.getDisplayStatus() == DisplayStatus.CONNECTED)) {
					return DirectorServiceManager.getInstance().getDeviceService().getDecoderPreviewUrl(device);
				}
			}

		}
		return "../../../../assets/images/preview_not_available.jpg";
	}

	public Map<String, Object> getLayout() {
		return DirectorServiceManager.getInstance().getLayoutService().getLayout();
	}

    public boolean executeSplitPresetCommands(String preset, String encoder, String decoder,String btnName, Map<String,Object> map) {
    	// Returns true on failure and false on success; failures also put "error" = true into map
    	// for the caller.
    	boolean error = false;
    	List<String> commands = null;
    	List<String> replacedCommands = new ArrayList<>();
    	PresetCommandHandler handler = new PresetCommandHandler();
		try{
			commands = DirectorServiceManager.getInstance().getPresetsService().getPresetCommands(preset);
			commands = handler.removeComments(commands);
			// Each placeholder is replaced case-insensitively only when its value is given; an
			// empty value leaves the placeholder text in the command.
			for (String command : commands) {
				if(!Utils.checkNullEmpty(encoder)){
					command = command.replaceAll("(?i)<<Encoder>>", encoder);
				}
				if(!Utils.checkNullEmpty(decoder)){
					command = command.replaceAll("(?i)<<Decoder>>", decoder);
				}
				if(!Utils.checkNullEmpty(btnName)){
					command = command.replaceAll("(?i)<<button_name>>", btnName);
				}
				if (command.toLowerCase().endsWith("state disabled")) {
					replacedCommands.addAll(expandStateDisabledCommand(command,btnName));
				} else {
					replacedCommands.add(command);
				}
			}
			// Lines are joined with newlines so the pattern can span them; any if (...) { ... }
			// block, with or without else, sends the whole text to the if/else-aware executor,
			// otherwise commands run one by one.
			Pattern pattern = Pattern.compile("if\\s*\\S*\\s*\\((.+?)\\)\\s*\\{\\s*([\\s\\S]*?)\\s*\\}(?:\\s*else\\s*\\{\\s*([\\s\\S]*?)\\s*\\})?");
			String presetStr = Utils.getTokenSeparatedString(replacedCommands, "\n");
			Matcher matcher = pattern.matcher(presetStr);
			String result = "";
			if (matcher.find()) {
				result = handler.executeCommandsContainingIfElse(presetStr, null);
			} else {
				result = handler.executeCommands(replacedCommands, false, null);
			}
			// Like executePresetCommands, this check ignores case.
			if(!Utils.checkNullEmpty(result) && result.toLowerCase().contains("error")) {
				// Failure is decided by substring, so a result such as "no errors" also counts as
				// failed; the mail, when enabled, carries the raw result.
				error = true;
				map.put("error", true);
		    	if(DirectorServiceManager.getInstance().getNotificationMailService().isNotificationEnabled(NotificationType.PRESET_ERROR)) {
		    		String message = String.format(DirectorServiceManager.getInstance().getLanguageService().getString("Preset %s has returned with the following error: %s")
		    				, preset, result);
						DirectorServiceManager.getInstance().getNotificationMailService().processNotification(NotificationType.PRESET_ERROR,preset, null, message);
		    	}
			} else {
				if(DirectorServiceManager.getInstance().getNotificationMailService().isNotificationEnabled(NotificationType.PRESET_EXECUTE)) {
					String message = String.format(DirectorServiceManager.getInstance().getLanguageService().getString("Preset %s has been executed.")
		    				, preset);
					DirectorServiceManager.getInstance().getNotificationMailService().processNotification(NotificationType.PRESET_EXECUTE, preset, null, message);
				}
			}
		} catch (Exception e) {
			// Any exception, including one raised while expanding a short "state disabled" line,
			// is logged and reported as failure instead of thrown.
			error = true;
			LogManager.logError("Exception in executing dynamic SPLIT preset : "+preset, e);
			map.put("error", true);
		}
    	return error;
	}

	// Expands a "state disabled" command to every other button of the same group
	private List<String> expandStateDisabledCommand(String command, String btnName) {
		// Splits on single spaces; tokens 2 and 3 select the button list and token 3 is rewritten
		// per button, so fewer than four tokens throws. If token 3 equals btnName the line is
		// dropped; with no buttons it is kept. Example: "x g b1 state disabled", btnName "b2",
		// buttons b1, b2, b3 gives the b1 and b3 lines.
		List<String> list = new ArrayList<>();
		String[] splitCommand = command.split(" ");
		if (!Utils.checkEquals(splitCommand[3], btnName)) {
			List<RestControlUIElement> buttonList = CommonServiceManager.getInstance().getControlUIService()
					.getButtonListByGroup(splitCommand[2], splitCommand[3]);
			if (!Utils.checkNullEmpty(buttonList))
				buttonList.forEach(ele -> {
					if (!Utils.checkEqualsIgnoreNullAndCase(ele.getName(), btnName)) {
						// splitCommand is reused for every button, so it is joined into a new
						// string at once.
						splitCommand[3] = ele.getName();
						list.add(String.join(" ", splitCommand));
					}
				});
			else
				list.add(command);
		}
		return list;
	}

	public String executePresetCommands(String preset, String btnName, Map<String,Object> map) {
		// Same flow as executeSplitPresetCommands with only <<button_name>> substituted, but
		// returns text: the executor's result, the localized "executed" message, or the exception
		// message after a failure.
		String result = "";
		List<String> commands = null;
		List<String> replacedCommands = new ArrayList<>();
		PresetCommandHandler handler = new PresetCommandHandler();
		try {
			commands = DirectorServiceManager.getInstance().getPresetsService().getPresetCommands(preset);
			commands = handler.removeComments(commands);
			for (String command : commands) {
				if (!Utils.checkNullEmpty(btnName)) {
					command = command.replaceAll("(?i)<<button_name>>", btnName);
				}
				if (command.toLowerCase().endsWith("state disabled")) {
					replacedCommands.addAll(expandStateDisabledCommand(command,btnName));
				} else {
					replacedCommands.add(command);
				}
			}

			Pattern pattern = Pattern.compile("if\\s*\\S*\\s*\\((.+?)\\)\\s*\\{\\s*([\\s\\S]*?)\\s*\\}(?:\\s*else\\s*\\{\\s*([\\s\\S]*?)\\s*\\})?");
			String presetStr = Utils.getTokenSeparatedString(replacedCommands, "\n");
			Matcher matcher = pattern.matcher(presetStr);

			if (matcher.find()) {
				result = handler.executeCommandsContainingIfElse(presetStr, null);
			} else {
				result = handler.executeCommands(replacedCommands, false, null);
			}

			if(!Utils.checkNullEmpty(result) && result.toLowerCase().contains("error")) {
				map.put("error", true);
		    	if(DirectorServiceManager.getInstance().getNotificationMailService().isNotificationEnabled(NotificationType.PRESET_ERROR)) {
		    		String message = String.format(DirectorServiceManager.getInstance().getLanguageService().getString("Preset %s has returned with the following error: %s")
		    				, preset, result);
		    		DirectorServiceManager.getInstance().getNotificationMailService().processNotification(NotificationType.PRESET_ERROR,preset, null, message);
		    	}
			} else {
				if(DirectorServiceManager.getInstance().getNotificationMailService().isNotificationEnabled(NotificationType.PRESET_EXECUTE)) {
		    		// The returned text is replaced only when PRESET_EXECUTE notifications are on,
		    		// so the return value depends on that setting.
		    		result = String.format(DirectorServiceManager.getInstance().getLanguageService().getString("Preset %s has been executed.")
		    				, preset);
		    		DirectorServiceManager.getInstance().getNotificationMailService().processNotification(NotificationType.PRESET_EXECUTE, preset, null, result);
		    	}
			}
		}
		catch (Exception e) {
			LogManager.logError("Exception in executing dynamic SPLIT preset : "+preset, e);
			map.put("error", true);
			result =  e.getMessage();
		}
		return result;
	}

    @Override
    public String generateControlUIUrl(String ip, String page) throws UnsupportedEncodingException {
        // Spaces in the page become %20 as in generatePresetUrl; the page follows "#/" in the URL
        // fragment.
        return "http://" + ip + "/controlui/#/" + URLEncoder.encode(page, "UTF-8").replace("+", "%20");
    }

	public boolean isControlUiEnabled() {
		return DirectorServiceManager.getInstance().getLicenseService().isControlUiEnabled();
	}

	public String getLocalIP() {
		return DirectorServiceManager.getInstance().getNetworkService().getNetworkConfig().getIp();
	}

}
