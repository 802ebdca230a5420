/*
 * Supplies the director's own IP address and host name to the shared security-key checks.
 */
package com.valleto.director.services;

import com.valleto.common.enums.NotificationType;
import com.valleto.common.services.CommonSecurityKeyService;
import com.valleto.common.util.Utils;

public class SecurityKeyService extends CommonSecurityKeyService {
	
	private NetworkConfigManager networkService = DirectorServiceManager.getInstance().getNetworkService();

	@Override
	public boolean isValidSecurityKey(String securityKey) {
		return isValidSecurityKey(securityKey, networkService.getSelfIpAddress(), networkService.getHostName());
	}

	@Override
	public String validateTCPKey(String command) {
		boolean tcpSecured = commonServiceManager.getCommonConfigService().getBooleanValue("tcpSecured");
		String hostName = null;
		// The host name is looked up only when TCP security is on, the command is empty or lacks
		// key: in any case, and invalid-key notifications are enabled; otherwise null is passed.
		if(tcpSecured && (Utils.checkNullEmpty(command) || !command.toLowerCase().contains("key:")) && 
				commonServiceManager.getCommonNotificationMailService().isNotificationEnabled(NotificationType.INVALID_SECURITY_KEY))
			hostName = networkService.getHostName(); 
		return validateTCPKey(command, networkService.getSelfIpAddress(), hostName);
	}
}
