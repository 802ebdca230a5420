/*
 * Gathers configuration keys as string constants: dotted prefixes group developer test, device
 * communication, matrix fetch and layout keys, while network defaults, controller addresses and
 * general settings use flat names.
 */
package com.valleto.director.enums;

import com.valleto.common.helpers.CommonConfigType;

/**
 * Interface fields are implicitly public static final, and any constants CommonConfigType declares
 * are reachable through ConfigType too.
 */
public interface ConfigType extends CommonConfigType {

    /**
     * The DHCP test keys further down use flat names rather than this dev. prefix.
     */
    String TEST_UDP_DATA = "dev.testUdpData";

    String CONTROLLER_IP = "dev.controllerIp";
    String DEVICES_UDP_WAIT_TIMEOUT = "devices.udpWaitTimeout";
    String DEVICES_TELNET_TIMEOUT = "devices.telnetTimeout";
    /**
     * The key string is devices.loginDelay, without the telnet part the constant name carries.
     */
    String DEVICES_TELNET_LOGIN_DELAY = "devices.loginDelay";
    String DEVICES_TELNET_READ_TIMEOUT = "devices.telnetReadTimeout";
    String DEVICES_TELNET_BUSY_TIMEOUT = "devices.telnetBusyTimeout";
    String DEVICES_DATA_REFRESH_TIME = "devices.dataRefreshTime";
    String DEVICES_STATUS_REFRESH_TIME = "devices.statusRefreshTime";
    /**
     * Matrix subscription fetching is set by three keys: an initial delay, a delay and a count.
     */
    String MATRIX_SUBSCRIPTION_FETCH_INITIAL_DELAY = "matrix.subscriptionFetchInitialDelay";
    String MATRIX_SUBSCRIPTION_FETCH_DELAY = "matrix.subscriptionFetchDelay";
    String MATRIX_SUBSCRIPTION_FETCH_COUNT = "matrix.subscriptionFetchCount";
    String LAYOUT_FILE = "layout.file";
    String DEVICE_IDENTIFY_ON_OFF_INTERVAL = "identify.onOffInterval";
    String REGISTRATION_KEY = "registrationKey";
    String COMPANY_NAME = "companyName";
    String LEAVE_SUBSCRIPTIONS_SYSTEM_START = "leaveSubscriptionsSystemStart";
    String MULTICAST_RANGE_START = "multicast.rangeStart";
    String DEFAULT_MULTICAST_RANGE_START = "defaultMulticastRangeStart";
    String INFO_FILE_PATH = "infoFilePath";
    String SET_INFO_FILE = "setInfoFile";
    String DELETE_INFO_FILE = "deleteInfoFile";
    String TEST_DHCP_FILE_PATH = "testDhcpFilePath";
    /**
     * The constant says OUTPUT_PATH, but the key string is testDhcpOutputFilePath.
     */
    String TEST_DHCP_OUTPUT_PATH = "testDhcpOutputFilePath";
    String RESTART = "restart";
    String DEFAULT_MASK = "defaultMask";
    String DEFAULT_MASK2 = "defaultMask2";
    String DEFAULT_GATEWAY = "defaultGateway";
    String DEFAULT_DNS = "defaultDns";
    String REBOOT_TIME = "rebootTime";
    String DEFAULT_DHCP = "defaultDhcp";

    String DEFAULT_HOSTNAME = "defaultHostname";

    /**
     * Only IP and subnet have a second controller key marked 2, and DHCP is upper-case here,
     * unlike Dns.
     */
    String API_CONTROLLER_DHCP = "apiControllerDHCP";
    String API_CONTROLLER_GATEWAY = "apiControllerGateway";
    String API_CONTROLLER_DNS = "apiControllerDns";
    String API_CONTROLLER_SUBNET = "apiControllerSubnet";
    String API_CONTROLLER_IP = "apiControllerIp";
    String API_CONTROLLER_IP2 = "apiControllerIp2";
    String API_CONTROLLER_SUBNET2 = "apiControllerSubnet2";

    String LANGUAGE = "language";
    String DB_RETENTION_PERIOD = "dbRetentionPeriod";
    String OEM_NAME_PREFIX_MAP = "oemNamePrefixMap";
    String VALID_MODELS = "validModels";
    String CLOUD_ENABLED = "cloudEnabled";
    /**
     * Key strings mix styles: serial_timeout and the vw_ keys use underscores.
     */
    String SERIAL_TIMEOUT = "serial_timeout";
    String BEZEL_LIMIT = "bezelLimit";
    String VW_MIN_WIDTH = "vw_minWidth";
    String VW_DEFAULT_HEIGHT_WIDTH_RATIO = "vw_defaultHeightWidthRatio";
    String CUSTOM_URL = "customURL";
    String DEVICE_NAME_MAX_LENGTH = "deviceNameMaxLength";
    String DIRECTOR_RESTART_TIME = "directorRestartTime";
}
