/*
 * Shared constant values for the director: multicast and TCP addresses and ports, delays and time
 * offsets, default network settings, size and name limits, status strings, and regex patterns for
 * a small if/else text syntax. As an interface extending CommonConstants, any class that
 * implements it can use all these names unqualified.
 */
package com.valleto.director.api;

import com.valleto.common.helpers.CommonConstants;

public interface DirectorConstants extends CommonConstants {

	// AV Networking Defines
	String UDP_REMOTE_IP = "225.1.0.0";
	int UDP_REMOTE_PORT = 3333;
	int UDP_LOCAL_PORT = 3334;
	String UDP_NODE_QUERY_REMOTE_IP = "225.1.0.1";
	int UDP_NODE_QUERY_REMOTE_PORT = 59101;
	int UDP_NODE_QUERY_LOCAL_PORT = 59100;
	int TCP_PORT = 24;
	int TCP_RESULT_DELAY = 200;
	String DISPLAY_MULTICAST_GROUP = "226.2.0.0";
	int DISPLAY_MULTICAST_PORT = 10000;
	String ENCODER = "sender";
	String DECODER = "receiver";

	String UNGROUPED = "UNGROUPED";

	String ALL_DEVICES = "ALL_DEVICES";

	long DISCONNECTED_DEVICE_RETAIN_TIME = 946080000000L; // 30 years in ms (+/- 0.1%);
	long BROADCAST_DELAY = 200L;

	/**
	 * 1800000 ms is 30 × 60 × 1000, so thirty minutes.
	 */
	long THIRTY_MIN_TIME_OFFSET = 1800000L;

	int SMALL_DELAY = 100;
	int MEDIUM_DELAY = 500;
	int LONG_DELAY = 1000;
	int VERY_LONG_DELAY = 5000;
	int LONG_M_DELAY = 3000;
	
	String PRODUCT_NAME = "JPEG2000";
	String THUNDER_VERSION = "1.3.7";
	
	String DEFAULT_IP_ADDRESS = "169.254.1.1";
	String DEFAULT_MASK = "255.255.0.0";
	String DEFAULT_GATEWAY = "169.254.1.254";
	String DEFAULT_DNS = "8.8.8.8";
	String DEFAULT_HOSTNAME = "Thunder";
	String DEFAULT_IP_ADDRESS2 = "169.254.1.2";
	String DEFAULT_MASK2 = "255.255.0.0";
	
	int CONSOLE_PORT = 6980;
	
	int IR_DATA_LENGTH = 2064;

	String THUNDER_UPDATE_FILE = "thunder_director_";

	int DEFAULT_REBOOT_TIME = 60;
	int DEFAULT_DIRECTOR_RESTART_TIME = 20;

	int DEFAULT_INACTIVE_SESSION_TIMEOUT = 30;
	int FIRST_DATA_REFRESH_TIME = 30000; // 30s

	int ITACH_DISCOVERY_PORT = 9131;
	String ITACH_DISCOVERY_IP = "239.255.250.250";

	Double DEFAULT_MAX_BEZEL_LIMIT = 20.0;
	Double DEFAULT_MIN_BEZEL_LIMIT = 1.0;
	Double VW_MIN_WIDTH = 500.0;
	Double VW_DEFAULT_HEIGHT_WIDTH_RATIO = 0.5;

	long UPDATE_FILE_MIN_SIZE = 100000;

	int[] ENCRYPT_KEY = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	String PRIVATE_KEY = "PRIVATE_KEY_PLACEHOLDER";
	
	int IMAG_API_SOURCE = 0;
	int UI_SOURCE = 1;
	
	/**
	 * These offsets are also in milliseconds: 30000 is 30 s, 60000 one minute, 120000 two and
	 * 300000 five.
	 */
	long HALF_MIN_TIME_OFFSET = 30000L;
	long ONE_MIN_TIME_OFFSET = 60000L;
	long TWO_MIN_TIME_OFFSET = 120000L;
	long FIVE_MIN_TIME_OFFSET = 300000L;
	
	/**
	 * Group 1 is the condition inside the parentheses, group 2 the if-body and group 3 the
	 * optional else-body. The \S* after "if" lets one token sit between "if" and "(". Reluctant
	 * quantifiers make each body end at the first closing brace.
	 */
	String IF_ELSE_COMMON_REGEX = "if\\s*\\S*\\s*\\((.+?)\\)\\s*\\{\\s*([\\s\\S]*?)\\s*\\}(?:\\s*else\\s*\\{\\s*([\\s\\S]*?)\\s*\\})?";
	/**
	 * Same shape with one required "elseif" branch: group 3 is its condition, group 4 its body and
	 * group 5 the optional else-body.
	 */
	String ELSE_IF_REGEX = "if\\s*\\S*\\s*\\((.+?)\\)\\s*\\{\\s*([\\s\\S]*?)\\s*\\}(?:\\s*elseif\\s*\\S*\\s*\\((.+?)\\)\\s*\\{\\s*([\\s\\S]*?)\\s*\\})(?:\\s*else\\s*\\{\\s*([\\s\\S]*?)\\s*\\})?";
	/**
	 * Like IF_ELSE_COMMON_REGEX, but only whitespace may come between "if" and "(".
	 */
	String IF_ELSE_REGEX = "if\\s*\\((.+?)\\)\\s*\\{\\s*([\\s\\S]*?)\\s*\\}(?:\\s*else\\s*\\{\\s*([\\s\\S]*?)\\s*\\})?";
	/**
	 * Matches just the head up to the opening brace and captures the condition.
	 */
	String IF_REGEX = "if\\s*\\S*\\s*\\((.+?)\\)\\s*\\{";
	/**
	 * Requires the word "not" before the parentheses; groups match IF_ELSE_REGEX.
	 */
	String IF_NOT_ELSE_REGEX = "if\\s*not\\s*\\((.+?)\\)\\s*\\{\\s*([\\s\\S]*?)\\s*\\}(?:\\s*else\\s*\\{\\s*([\\s\\S]*?)\\s*\\})?";
	/**
	 * Reluctant, so on "(a(b)c)" group 1 is "a(b", ending at the first ")".
	 */
	String PARENTHESES_REGEX = "\\((.*?)\\)";
	
	String STATUS_SUCCESS = "SUCCESS";
	String STATUS_PROCESSING = "PROCESSING";
	String STATUS_ERROR = "ERROR";
	
	String DEFAULT_JOIN_MAC = "XXXX";
	String CLOUD_DATABASE_URL = "https://irdb.globalcache.com:8081/api";
	
	// Max default device name length
	int DEFAULT_DEVICE_NAME_MAX_LENGTH = 22;
	int DEFAULT_MULTICAST_RANGE_START = 224;
	
	String NETWORK_STATUS_DOWN = "DOWN";
}
