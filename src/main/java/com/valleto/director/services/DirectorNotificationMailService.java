/*
 * Adds this host's network identity to each call of the common notification mail service. The
 * email settings test passes the self IP address and host name from the network config manager,
 * while each notification passes the IP and host name from the network data object.
 */
package com.valleto.director.services;

import com.valleto.common.domains.CommonDevice;
import com.valleto.common.domains.EmailSettings;
import com.valleto.common.enums.NotificationType;
import com.valleto.common.services.CommonNotificationMailService;
import com.valleto.director.rest.RestNetworkConfig;

public class DirectorNotificationMailService extends CommonNotificationMailService {

	/**
	 * Fetched once when the object is built, so the service manager singleton must already hold
	 * its network service at that point, or later calls fail.
	 */
	private NetworkConfigManager networkService = DirectorServiceManager
			.getInstance().getNetworkService();

	public Object testEmailSettings(EmailSettings emailSettings) {
		return super.testEmailSettings(emailSettings,
				networkService.getSelfIpAddress(),
				networkService.getHostName());
	}

	public void processNotification(NotificationType notificationType,
			String eventName, CommonDevice commonDevice, String badDrives) {

		// Notifications take the IP and host name from this object, not from getSelfIpAddress and
		// getHostName as the email test does.
		RestNetworkConfig networkConfig = networkService.getNetworkData();

		super.processNotification(notificationType, eventName, commonDevice,
				badDrives, networkConfig.getIp(),
				networkConfig.getHostName());
	}
}
