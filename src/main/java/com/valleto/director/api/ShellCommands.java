/*
 * Shell command strings for the devices: node queries, gbparam and lmparam reads and writes, sysfs
 * reads by cat and writes by echo, event triggers, and serial, IR, CEC and OSD commands. Entries
 * with %s are String.format patterns. Entries with P_ tokens keep those tokens as literal text
 * that String.format leaves untouched, so they need textual replacement. Several entries chain
 * commands with ";" so one string runs a sequence in a single shell line.
 */
package com.valleto.director.api;

public interface ShellCommands {

	/**
	 * Each --get_key adds one field to the JSON reply.
	 */
	String NODE_QUERY_HOST_INFO = "node_query --json --get_key MY_MAC --get_key MY_IP --get_key IS_HOST --get_key STATE --get_key HOSTNAME";

	/**
	 * Same fields as NODE_QUERY_HOST_INFO, plus a --match_key filter that puts the formatted
	 * address after MY_IP=.
	 */
	String NODE_QUERY_BY_IP = "node_query --match_key MY_IP=%s --json --get_key MY_MAC --get_key MY_IP --get_key IS_HOST --get_key STATE --get_key HOSTNAME";

	/**
	 * Filters on IS_HOST=n and reads one CH_SELECT key for each suffix V, A, U, R and S.
	 */
	String NODE_QUERY_CHANNEL_SELECT = "node_query --json --match_key IS_HOST=n --get_key STATE --get_key MY_MAC --get_key CH_SELECT_V --get_key CH_SELECT_A --get_key CH_SELECT_U --get_key CH_SELECT_R --get_key CH_SELECT_S";

	String GBPARAM_GET_MULTICAST_PREFIX = "gbparam r multicast_ip_prefix";

	String LMPARAM_DUMP = "lmparam dump";
	/**
	 * Here %s is the parameter name. GBPARAM_SET takes the name first and then the value.
	 */
	String LMPARAM_GET_FORMAT = "lmparam g %s";

	/**
	 * Piping through grep keeps only the dump lines that contain STATE.
	 */
	String LMPARAM_STATE_QUERY = "lmparam dump | grep STATE";

	String GBPARAM_DUMP_SELECT = "gbparam dump | grep _select";
	String GBPARAM_SAVE = "gbparam save";
	String GBPARAM_FACTORY_DELETE = "gbparam dd";
	String GBPARAM_GET = "gbparam g %s";
	String GBPARAM_SET = "gbparam s %s %s";


	String TIMING_INFO_PATH = "cat /sys/devices/platform/videoip/timing_info";

	String FRAME_RATE_CONTROL_PATH = "cat /sys/devices/platform/videoip/frame_rate_control";
	/**
	 * Write counterpart of FRAME_RATE_CONTROL_PATH on the same sysfs file.
	 */
	String SET_FRAME_RATE_CONTROL = "echo %s > /sys/devices/platform/videoip/frame_rate_control";
	
	String SCREEN_OFF_PATH = "cat /sys/devices/platform/display/screen_off";
	
	String EDID_CACHE_PATH = "cat /sys/devices/platform/videoip/edid_cache";
	String MONITOR_EDID_PATH = "cat /sys/devices/platform/display/monitor_edid";
	String IO_SELECT_PATH = "cat /sys/devices/platform/1500_i2s/io_select";
	String ANALOG_OUT_VOL_PATH = "cat /sys/devices/platform/1500_i2s/analog_out_vol";

	String REBOOT_COMMAND = "reboot";

	String SET_IP_MODE_CMD = "gbparam s ip_mode %s";
	/**
	 * Forces static mode first, then takes three %s values in order: address, netmask, gateway.
	 */
	String SET_STATIC_IP_CMD = "gbparam s ip_mode static;gbparam s ipaddr %s;gbparam s netmask %s;gbparam s gatewayip %s";

	/**
	 * The value sits inside double quotes, so spaces in it stay one argument to echo.
	 */
	String WRITE_EEPROM_CMD = "echo \"%s\" > /sys/devices/platform/videoip/eeprom_content";
	
	String SET_SCREEN_OFF_CMD = "echo %s > /sys/devices/platform/display/screen_off";
	String SET_OUTPUT_TIMING_CONVERT_CMD = "echo %s > /sys/devices/platform/videoip/output_timing_convert";
	
	/**
	 * Two %s values in order: the -b value and the quoted -s string.
	 */
	String SOIP2_SEND_CMD = "soip2 -d /dev/ttyS0 -b %s -s \"%s\"";

	/**
	 * String.format(VW_ROTATE_FORMAT, "1") gives "e e_vw_rotate_1"; the stretch format works the
	 * same way.
	 */
	String VW_ROTATE_FORMAT = "e e_vw_rotate_%s";
	String VW_STRETCH_FORMAT = "e e_vw_stretch_type_%s";

	/**
	 * The reconnect and stop-link strings follow "e e_reconnect::<target>::<suffix>" and "e
	 * e_stop_link::<suffix>". Each suffix of z, av, avu, v, vu, a, s, r and u has its own strings.
	 * P_DEVICE_MAC is a literal token to replace, and NULL is sent as it stands.
	 */
	String RECONNECT_MAC_Z = "e e_reconnect::P_DEVICE_MAC::z";
	String RECONNECT_NULL_Z = "e e_reconnect::NULL::z";
	String RECONNECT_MAC_AV = "e e_reconnect::P_DEVICE_MAC::av";
	String RECONNECT_NULL_AV = "e e_reconnect::NULL::av";
	String STOP_LINK_AV = "e e_stop_link::av";
	String RECONNECT_MAC_AVU = "e e_reconnect::P_DEVICE_MAC::avu";
	String RECONNECT_NULL_AVU = "e e_reconnect::NULL::avu";
	String STOP_LINK_AVU = "e e_stop_link::avu";
	String RECONNECT_MAC_V = "e e_reconnect::P_DEVICE_MAC::v";
	String RECONNECT_NULL_V = "e e_reconnect::NULL::v";
	String STOP_LINK_V = "e e_stop_link::v";
	String RECONNECT_MAC_VU = "e e_reconnect::P_DEVICE_MAC::vu";
	String RECONNECT_NULL_VU = "e e_reconnect::NULL::vu";
	String STOP_LINK_VU = "e e_stop_link::vu";
	String RECONNECT_MAC_A = "e e_reconnect::P_DEVICE_MAC::a";
	String RECONNECT_NULL_A = "e e_reconnect::NULL::a";
	String STOP_LINK_A = "e e_stop_link::a";
	String RECONNECT_MAC_S = "e e_reconnect::P_DEVICE_MAC::s";
	String RECONNECT_NULL_S = "e e_reconnect::NULL::s";
	String STOP_LINK_S = "e e_stop_link::s";
	String RECONNECT_MAC_R = "e e_reconnect::P_DEVICE_MAC::r";
	String RECONNECT_NULL_R = "e e_reconnect::NULL::r";
	String STOP_LINK_R = "e e_stop_link::r";
	String RECONNECT_MAC_U = "e e_reconnect::P_DEVICE_MAC::u";
	String RECONNECT_NULL_U = "e e_reconnect::NULL::u";
	String STOP_LINK_U = "e e_stop_link::u";
	/**
	 * Bare forms with no target or suffix.
	 */
	String RECONNECT = "e e_reconnect";
	String STOP_LINK = "e e_stop_link";
	String VW_ENABLE_ALL = "e e_vw_enable_0_0_0_0";
	String VW_MONINFO_ALL = "e e_vw_moninfo_0_0_0_0";

	String CEC_ONE_TOUCH_PLAY = "e e_cec_one_touch_play";
	String CEC_SYSTEM_STANDBY = "e e_cec_system_standby";

	String STATE_PATH = "cat /sys/devices/platform/videoip/State";

	/**
	 * The %s lands inside the quoted OSD_STR export. The exports come first, so the two scripts
	 * run after them inherit those variables.
	 */
	String OSD_SHOW_CMD = "export OSD_MAX_Y_SIZE=200;export OSD_STR=\"%s\";export OSD_FONT_SIZE=30;export OSD_FONT_COLOR=\"0xFFFFFFFF\";export OSD_TRANSPARENT=31; osd_on.sh;osd_position.sh 5 0 0";
	String OSD_OFF_CMD = "osd_off.sh 0";

	/**
	 * The gbparam forms set a named parameter and the echo forms write the matching sysfs file;
	 * each takes one %s value.
	 */
	String SET_QUALITY_MODE_CMD = "gbparam s ast_video_quality_mode %s";
	String SET_QUALITY_MODE_FILE_CMD = "echo %s > /sys/devices/platform/videoip/QualityMode";
	String SET_V_OUTPUT_TIMING_CMD = "gbparam s v_output_timing_convert %s";
	String SET_OUTPUT_TIMING_FILE_CMD = "echo %s > /sys/devices/platform/videoip/output_timing_convert";
	String SET_IO_SELECT_FILE_CMD = "echo %s > /sys/devices/platform/1500_i2s/io_select";
	String SET_A_IO_SELECT_CMD = "gbparam s a_io_select %s";
	String SET_A_ANALOG_VOL_CMD = "gbparam s a_analog_out_vol %s";
	String SET_ANALOG_VOL_FILE_CMD = "echo %s > /sys/devices/platform/1500_i2s/analog_out_vol";
	/**
	 * Writes with "w" and then runs "gbparam save ro" in the same line.
	 */
	String SET_MULTICAST_PREFIX_CMD = "gbparam w multicast_ip_prefix %s;gbparam save ro";

	String RESET_DEFAULTS_SCRIPT = "reset_to_default.sh";
	
	/**
	 * Each of the three HDCP strings sets both hdcp_always_on and hdcp_always_on_22, so at most
	 * one of them ends up y.
	 */
	String HDCP_DISABLE_CMD = "gbparam s hdcp_always_on n;gbparam s hdcp_always_on_22 n"; 
	String HDCP_ON_CMD = "gbparam s hdcp_always_on y;gbparam s hdcp_always_on_22 n";
	String HDCP_22_ON_CMD = "gbparam s hdcp_always_on n;gbparam s hdcp_always_on_22 y";

	/**
	 * Unlike SOIP2_SEND_CMD, these carry P_SOIP_PARAMS and P_DATA_STRING as literal tokens, not
	 * %s.
	 */
	String SOIP2_PARAMS_CMD = "soip2 -d /dev/ttyS0 -b P_SOIP_PARAMS -s P_DATA_STRING";
	String IRS_SEND_CMD = "irs P_DATA_STRING";
	String CEC_SEND_CMD = "cec_send P_DATA_STRING";

	/**
	 * Sets the terminal to 4096 columns, so output lines up to that length fit on one row.
	 */
	String STTY_COLS_CMD = "stty cols 4096";
}
