/*
 * Runs preset scripts and named presets through a new PresetCommandHandler for each call, and
 * reports the local IP from the network configuration.
 */
package com.valleto.director.services;

import com.valleto.common.services.CommonPresetsService;
import com.valleto.common.util.Utils;
import com.valleto.director.command.PresetCommandHandler;

import java.io.IOException;
import java.util.List;

public class PresetService extends CommonPresetsService {
	
	/**
	 * Strips comment lines, then joins the remaining lines with newlines into one script for the
	 * handler's if/else evaluation.
	 */
	@Override
	protected String executeCommandsContainingIfElse(List<String> commands) throws IOException {
		PresetCommandHandler commandHandler = new PresetCommandHandler();
		List<String> cmdNoComments = commandHandler.removeComments(commands);
		String command = Utils.getTokenSeparatedString(cmdNoComments, "\n");
		return commandHandler.executeCommandsContainingIfElse(command, null);
	}
	
	/**
	 * Runs a named preset as the command "preset load <name>"; for example, Evening gives "preset
	 * load Evening".
	 */
	@Override
	protected String executePreset(String presetName) {
		PresetCommandHandler handler = new PresetCommandHandler();
		String command = "preset load P_NAME";
		command = Utils.replace(command, "P_NAME", presetName);
		handler.setCommand(command);
		return handler.handle();
	}
	
	public String getLocalIP() {
		return DirectorServiceManager.getInstance().getNetworkService().getNetworkConfig().getIp();
	}
}
