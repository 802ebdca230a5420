/*
 * Refuses the set-listener command with "not supported" unless the license service reports global
 * cache enabled; otherwise it passes the stored command to the inherited handler.
 */
package com.valleto.director.command;

import com.valleto.common.telnet.command.CommonSetListenerHandler;
import com.valleto.director.services.DirectorServiceManager;

public class GlobalCacheListenerHandler extends CommonSetListenerHandler {
	@Override
	public String handle() {
		if (!DirectorServiceManager.getInstance().getLicenseService().isGlobalCacheEnabled()) {
			return String.format("not supported");
		}

		return this.handle(command);
	}
}
