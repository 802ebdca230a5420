/*
 * Holds the API's URL paths as string constants: short segments that begin with a slash, and full
 * paths built by joining them onto the "/api/v2" prefix. Every value is a string literal or a
 * concatenation of other constants, so each field is a compile-time constant. It can therefore
 * appear in annotation attributes, and it is copied into any class that references it. A changed
 * value reaches a dependent class only after that class is recompiled. A segment must be declared
 * above any composite that uses it, because an initializer may not refer by simple name to a field
 * declared later.
 */
package com.valleto.director.api;

import com.valleto.common.helpers.CommonPath;

/**
 * Fields of an interface are implicitly public, static and final, so the written modifiers change
 * nothing. Extending CommonPath lets one name reach both sets of constants, and a field declared
 * here with the same name as one in CommonPath hides it.
 */
public interface ApiPaths extends CommonPath {

    /**
     * Root of the versioned paths; most composites below start from it, so editing it moves all of
     * them at once, e.g. API_V2_USERS is this prefix followed by "/users".
     */
    static final String API_V2 = "/api/v2";
    /**
     * A root outside API_V2, not to be confused with API_V2_COMMAND, which resolves to
     * "/api/v2/command".
     */
    static final String API_COMMAND = "/api/command";
    /**
     * Each segment starts with a slash and none ends with one, so joining two with + gives exactly
     * one separator, e.g. TOOLS + REBOOT is "/tools/reboot".
     */
    static final String USERS = "/users";
    static final String LOGIN = "/login";
    static final String LOGOUT = "/logout";
    static final String GROUPS = "/groups";
    static final String DEVICES = "/devices";
    static final String SETTINGS = "/settings";
    static final String DEVICE_SUMMARIES = "/deviceSummaries";
    static final String GROUP_ICONS = "/groupIcons";
    static final String MATRIX = "/matrix";
    static final String JOIN = "/join";
    static final String STREAMS = "/streams";
    static final String EXPORT = "/export";
    static final String SUBSCRIPTIONS = "/subscriptions";
    static final String STATUS_COMMANDS = "/statusCommands";
    static final String DISPLAY_CONTROL = "/displayControl";
    static final String HEALTH_CHECK = "/healthCheck";
    static final String SAVE_RESOLUTION = "/saveResolution";
    static final String ADVANCE_SETTINGS = "/advanceSettings";
    static final String SYSTEM_REBOOT = "/systemReboot";
    static final String SYSTEM_RESTART = "/systemRestart";
    static final String MULTICAST_DATA = "/multicastData";
    static final String TOOLS = "/tools";
    static final String SEND_SERIAL = "/sendSerial";
    static final String REBOOT = "/reboot";
    static final String REBOOT_CONFIG = "/rebootConfig";
    static final String IDENTIFY = "/identify";
    static final String COLOURED = "/coloured";
    /**
     * The path text is plural, so API_V2_GET_VERSION resolves to "/api/v2/getVersions".
     */
    static final String GET_VERSION = "/getVersions";
    static final String CHECK_FOR_UPDATES = "/checkForUpdates";
    static final String DOWNLOAD_DEVICE_UPDATE = "/downloadDeviceUpdate";
    static final String DOWNLOAD_LOCAL_DEVICE_UPDATE = "/downloadLocalDeviceUpdate";
    static final String SHOW_USERS_GUIDE = "/showUsersGuide";
    static final String SHOW_COMMANDS_GUIDE = "/showCommandsGuide";
    static final String USERS_GUIDE_EXISTS = "/usersGuideExists";
    static final String COMMANDS_GUIDE_EXISTS = "/commandsGuideExists";
    static final String RESET = "/reset";
    static final String OPTIONS = "/options";
    static final String IDLE_IMAGE = "/idleImage";
    static final String DEVICE_PERMISSIONS = "/devicePermissions";
    static final String HTTP_SECURITY_KEY = "/httpSecurityKey";
    static final String TCP_SECURITY_KEY = "/tcpSecurityKey";
    static final String TCP_SECURED = "/tcpSecured";
    static final String SAVE_SECURITY_KEY = "/saveSecurityKey";
    static final String SAVE_TCP_SECURITY_KEY = "/saveTcpSecurityKey";
    static final String GROUP_PERMISSIONS = "/groupPermissions";
    static final String SEND_INFRARED = "/sendInfrared";
    static final String EXECUTE_CONTROL_COMMAND = "/executeControlCommand";
    static final String CUSTOM = "/custom";
    static final String DELETE_FILES = "/deleteFiles";
    static final String REPLACE = "/replace";
    static final String LOGOS = "/logos";
    static final String DELETE_LOGOS = "/deleteLogos";
    static final String SAVE_LOGOS = "/saveLogos";
    static final String IMAGES = "/images";
    static final String PRESET = "/preset";
    static final String PRESET_NAMES = "/presetNames";
    static final String LOAD_COMMANDS = "/loadCommands";
    static final String ADD = "/add";
    static final String EDIT = "/edit";
    static final String REMOVE_DISCONNECTED = "/removeDisconnected";

    /**
     * Prefix plus one segment, e.g. API_V2_DEVICES is "/api/v2/devices" and API_V2_LOGIN is
     * "/api/v2/login".
     */
    static final String API_V2_USERS = API_V2 + USERS;
    static final String API_V2_LOGIN = API_V2 + LOGIN;
    static final String API_V2_LOGOUT = API_V2 + LOGOUT;
    static final String API_V2_GROUPS = API_V2 + GROUPS;
    static final String API_V2_DEVICES = API_V2 + DEVICES;
    static final String API_V2_GROUP_ICONS = API_V2 + GROUP_ICONS;
    /**
     * The segment is written as a literal rather than a named constant, so no segment field
     * controls it; "/api/v2/groupNames" can only be changed here.
     */
    static final String API_V2_GROUP_NAMES = API_V2 + "/groupNames";
    static final String API_V2_DEVICE_NAMES = API_V2 + "/deviceNames";
    static final String API_V2_LICENSE = API_V2 + "/license";
    static final String API_V2_COMMAND = API_V2 + "/command";
    static final String API_V2_DEVICE_SUMMARIES = API_V2 + DEVICE_SUMMARIES;
    static final String API_V2_MATRIX = API_V2 + MATRIX;
    /**
     * Built from API_V2_MATRIX rather than API_V2, giving "/api/v2/matrix/devices", and
     * API_V2_MATRIX_JOIN gives "/api/v2/matrix/join"; API_V2_MATRIX must stay declared above both.
     */
    static final String API_V2_MATRIX_DEVICES = API_V2_MATRIX + DEVICES;
    static final String API_V2_MATRIX_JOIN = API_V2_MATRIX + JOIN;
    static final String API_V2_CHECK_FOR_UPDATES = API_V2 + CHECK_FOR_UPDATES;
    static final String API_V2_DOWNLOAD_DEVICE_UPDATE = API_V2 + DOWNLOAD_DEVICE_UPDATE;
    static final String API_V2_DOWNLOAD_LOCAL_DEVICE_UPDATE = API_V2 + DOWNLOAD_LOCAL_DEVICE_UPDATE;
    static final String API_V2_SYSTEM_REBOOT = API_V2 + SYSTEM_REBOOT;
    static final String API_V2_SYSTEM_RESTART = API_V2 + SYSTEM_RESTART;
    /**
     * The EDID paths carry an "/edid" level inside each literal, e.g. "/api/v2/edid/decode", while
     * API_V2_GET_EDID sits directly under the prefix as "/api/v2/getEdid".
     */
    static final String API_V2_EDID_DEFAULT = API_V2 + "/edid/default";
    static final String API_V2_EDID_DECODE = API_V2 + "/edid/decode";
    static final String API_V2_EDID_FILE = API_V2 + "/edid/file";
    static final String API_V2_EDID_DEFAULT_OPTIONS = API_V2 + "/edid/defaultOptions";
    static final String API_V2_GET_EDID = API_V2 + "/getEdid";
    static final String API_V2_LAYOUT_CONFIG = API_V2 + "/layout/config";
    static final String API_V2_LANGUAGES = API_V2 + "/languages";
    static final String API_V2_GET_LANGUAGE = API_V2 + "/getLanguage";
    static final String API_V2_SELECTED_LANGUAGE = API_V2 + "/selectedLanguage";
    /**
     * Nested under API_V2_LICENSE, so these resolve to "/api/v2/license/validate" and
     * "/api/v2/license/register" and follow any change to that parent.
     */
    static final String API_V2_LICENSE_VALIDATE = API_V2_LICENSE + "/validate";
    static final String API_V2_LICENSE_REGISTER = API_V2_LICENSE + "/register";
    static final String API_V2_SYSTEM_LOG = API_V2 + "/systemLog";
    static final String API_V2_GET_LOG_LEVEL = API_V2 + "/getLogLevel";
    static final String API_V2_SET_LOG_LEVEL = API_V2 + "/setLogLevel";
    static final String API_V2_SAVE_LOG = API_V2 + "/saveLog";
    static final String API_V2_CONFIG_PROPERTIES = API_V2 + "/configProperties";
    static final String API_V2_ADVANCE_SETTINGS = API_V2 + ADVANCE_SETTINGS;
    static final String API_V2_MULTICAST_DATA = API_V2 + MULTICAST_DATA;
    static final String API_V2_EXPORT_DEVICE_SETTINGS = API_V2 + "/exportDeviceSettings";
    static final String API_V2_IMPORT_DEVICE_SETTINGS = API_V2 + "/importDeviceSettings";
    static final String API_V2_EXPORT_STATUS_REPORT = API_V2 + "/exportStatusReport";
    static final String API_V2_GET_VERSION = API_V2 + GET_VERSION;
    /**
     * Field name and path differ: this resolves to "/api/v2/configurationSettings".
     */
    static final String API_V2_NETWORK_CONFIGURATION = API_V2 + "/configurationSettings";
    static final String API_V2_SELF = API_V2 + "/self";
    /**
     * Tools paths join three parts, API_V2 + TOOLS + a segment, e.g. API_V2_TOOLS_SEND_SERIAL is
     * "/api/v2/tools/sendSerial"; this first one takes its last part from the literal "/task".
     */
    static final String API_V2_TOOLS_TASK = API_V2 + TOOLS + "/task";
    static final String API_V2_TOOLS_SEND_SERIAL = API_V2 + TOOLS + SEND_SERIAL;
    static final String API_V2_TOOLS_REBOOT = API_V2 + TOOLS + REBOOT;
    static final String API_V2_TOOLS_RESET = API_V2 + TOOLS + RESET;
    static final String API_V2_TOOLS_OPTIONS = API_V2 + TOOLS + OPTIONS;
    static final String API_V2_TOOLS_EXECUTE_CONTROL_COMMAND = API_V2 + TOOLS + EXECUTE_CONTROL_COMMAND;
    static final String API_V2_SHOW_USERS_GUIDE = API_V2 + SHOW_USERS_GUIDE;
    static final String API_V2_SHOW_COMMANDS_GUIDE = API_V2 + SHOW_COMMANDS_GUIDE;
    static final String API_V2_USERS_GUIDE_EXISTS = API_V2 + USERS_GUIDE_EXISTS;
    static final String API_V2_COMMANDS_GUIDE_EXISTS = API_V2 + COMMANDS_GUIDE_EXISTS;
    static final String API_V2_REBOOT_CONFIG = API_V2 + REBOOT_CONFIG;
    static final String API_V2_DEVICE_PERMISSIONS = API_V2 + DEVICE_PERMISSIONS;
    static final String API_V2_GROUP_PERMISSIONS = API_V2 + GROUP_PERMISSIONS;
    static final String API_V2_HTTP_SECURITY_KEY = API_V2 + HTTP_SECURITY_KEY;
    static final String API_V2_TCP_SECURITY_KEY = API_V2 + TCP_SECURITY_KEY;
    static final String API_V2_TCP_SECURED = API_V2 + TCP_SECURED;
    static final String API_V2_SAVE_SECURITY_KEY = API_V2 + SAVE_SECURITY_KEY;
    static final String API_V2_SAVE_TCP_SECURITY_KEY = API_V2 + SAVE_TCP_SECURITY_KEY;

    /**
     * Declared after the first block of composites, so any composite using these, such as
     * API_V2_CURRENT_TIME ("/api/v2/currentTime") or API_V2_REPORTS ("/api/v2/reports"), has to
     * come below this point.
     */
    static final String HOME = "/home";
    static final String NAME = "/name";
    static final String NETWORK = "/network";
    static final String CURRENT_TIME = "/currentTime";
    static final String REPORTS = "/reports";
    static final String JSON = "/json";
    static final String CSV = "/csv";

    static final String API_V2_DELETE_GROUP_PERMISSIONS = API_V2 + "/deleteGroupPermission";
    static final String API_V2_ADD_GROUP_PERMISSIONS = API_V2 + "/addGroupPermission";
    static final String API_V2_DELETE_PERMISSION_JOIN = API_V2 + "/deletePermissionJoin";
    static final String API_V2_DEVICE_PERMISSION_MAP = API_V2 + "/devicePermissionMap";
    static final String API_V2_TOOLS_SEND_INFRARED = API_V2 + TOOLS + SEND_INFRARED;
    static final String API_V2_CURRENT_TIME = API_V2 + CURRENT_TIME;
    static final String API_V2_CUSTOM = API_V2 + CUSTOM;
    /**
     * Built on API_V2_CUSTOM, e.g. "/api/v2/custom/read" and "/api/v2/custom/deleteLogos"; the
     * images-present path adds two levels in one literal, "/api/v2/custom/images/present".
     */
    static final String API_V2_CUSTOM_READ = API_V2_CUSTOM + "/read";
    static final String API_V2_CUSTOM_DELETE_FILES = API_V2_CUSTOM + DELETE_FILES;
    static final String API_V2_CUSTOM_REPLACE = API_V2_CUSTOM + REPLACE;
    static final String API_V2_CUSTOM_IMAGES = API_V2_CUSTOM + IMAGES;
    static final String API_V2_CUSTOM_DELETE_LOGOS = API_V2_CUSTOM + DELETE_LOGOS;
    static final String API_V2_CUSTOM_SAVE_LOGOS = API_V2_CUSTOM + SAVE_LOGOS;
    static final String API_V2_CUSTOM_IMAGES_PRESENT = API_V2_CUSTOM + "/images/present";
    /**
     * Differs from API_V2_CUSTOM_IMAGES: this resolves to "/api/v2/images", the other to
     * "/api/v2/custom/images".
     */
    static final String API_V2_IMAGES= API_V2 + IMAGES;
    static final String API_V2_REPORTS = API_V2 + REPORTS;

    /**
     * The first five of these segments are joined after API_V2 + TOOLS in the discovery composites
     * further down.
     */
    static final String DISCOVER_TRANSLATOR_ITACH = "/discoverTranslatorItach";
    static final String DISCOVER_TRANSLATOR_ALL_ITACH = "/discoverTranslatorAllItach";
    static final String STOP_ITACH_TRANSLATOR_DISCOVERY = "/stopItachTranslatorDiscovery";
    static final String TRANSLATOR_ITACH_UNITS = "/translatorItachUnits";
    static final String TRANSLATOR_ITACH_UNIT_OBJECTS = "/translatorItachUnitObjects";
    /**
     * Field name and value differ: the segment is "/isDeviceInRange".
     */
    static final String CHECK_DEVICE_IN_RANGE = "/isDeviceInRange";
    /**
     * These segments already carry a "/gc" level, some deeper like
     * "/gc/cloudDatabase/account/login", so prefixing API_V2 alone gives e.g.
     * "/api/v2/gc/relayState".
     */
    static final String RELAY_STATE = "/gc/relayState";
    static final String GC_NETWORK_CONFIG = "/gc/getNetworkConfig";
    static final String GC_NETWORK_CONFIGURATION = "/gc/networkConfiguration";
    static final String GC_CONFIGURATION = "/gc/configuration";
    static final String GC_GET_CONFIGURATION = "/gc/get/configuration";
    static final String GC_SAVE_CONFIGURATION = "/gc/saveConfiguration";
    static final String GC_SAVE_DEVICE_CONFIGURATION = "/gc/saveDeviceConfiguration";
    static final String LEARN_IR = "/gc/learnIr";
    static final String SENSOR_NOTIFY_VALUES = "/gc/sensorNotifyValues";
    static final String CLOUD_DB_ACCOUNT_LOGIN = "/gc/cloudDatabase/account/login";
    static final String CLOUD_DB_BRAND_LIST = "/gc/cloudDatabase/getBrandList";
    static final String CLOUD_DB_IR_DEVICE_TYPES = "/gc/cloudDatabase/getIRDeviceTypeList";
    static final String CLOUD_DB_IR_MODELS = "/gc/cloudDatabase/getIRModelList";
    static final String CLOUD_DB_IR_FUNCTIONS = "/gc/cloudDatabase/getIRFunctionsList";
    static final String GC10012_CONFIGURATION = "/gc/GC10012/networkConfiguration";
    static final String ITACH_FLEX_ETHERNET_CONFIGURATION = "/gc/iTachFlexEthernet/networkConfiguration";
    static final String GC_CHANGE_RELAY_TYPE= "/gc/ChangeRelayType";

    /**
     * Three-part discovery paths, e.g. API_V2_TOOLS_STOP_ITACH_TRANSLATOR_DISCOVERY is
     * "/api/v2/tools/stopItachTranslatorDiscovery".
     */
    static final String API_V2_TOOLS_DISCOVER_TRANSLATOR_ITACH = API_V2 + TOOLS + DISCOVER_TRANSLATOR_ITACH;
    static final String API_V2_TOOLS_DISCOVER_TRANSLATOR_ALL_ITACH = API_V2 + TOOLS + DISCOVER_TRANSLATOR_ALL_ITACH;
    static final String API_V2_TOOLS_STOP_ITACH_TRANSLATOR_DISCOVERY = API_V2 + TOOLS + STOP_ITACH_TRANSLATOR_DISCOVERY;
    static final String API_V2_TOOLS_TRANSLATOR_ITACH_UNITS = API_V2 + TOOLS + TRANSLATOR_ITACH_UNITS;
    static final String API_V2_TOOLS_TRANSLATOR_ITACH_UNIT_OBJECTS = API_V2 + TOOLS + TRANSLATOR_ITACH_UNIT_OBJECTS;
    static final String API_V2_CHECK_DEVICE_IN_RANGE = API_V2 + CHECK_DEVICE_IN_RANGE;
    static final String API_V2_RELAY_STATE = API_V2 + RELAY_STATE;
    static final String API_V2_GC_NETWORK_CONFIG = API_V2 + GC_NETWORK_CONFIG;
    static final String API_V2_GC_CONFIGURATION = API_V2 + GC_CONFIGURATION;
    static final String API_V2_GC_GET_CONFIGURATION = API_V2 + GC_GET_CONFIGURATION;
    static final String API_V2_GC_SAVE_CONFIGURATION = API_V2 + GC_SAVE_CONFIGURATION;
    /**
     * The name lacks GC, but the value still sits under the gc level:
     * "/api/v2/gc/saveDeviceConfiguration".
     */
    static final String API_V2_SAVE_DEVICE_CONFIGURATION = API_V2 + GC_SAVE_DEVICE_CONFIGURATION;
    static final String API_V2_GC_LEARN_IR = API_V2 + LEARN_IR;
    static final String API_V2_GC_SENSOR_NOTIFY_VALUES = API_V2 + SENSOR_NOTIFY_VALUES;
    static final String API_V2_CLOUD_DB_ACCOUNT_LOGIN = API_V2 + CLOUD_DB_ACCOUNT_LOGIN;
    static final String API_V2_CLOUD_DB_BRAND_LIST = API_V2 + CLOUD_DB_BRAND_LIST;
    static final String API_V2_CLOUD_DB_IR_DEVICE_TYPES = API_V2 + CLOUD_DB_IR_DEVICE_TYPES;
    static final String API_V2_CLOUD_DB_IR_MODELS = API_V2 + CLOUD_DB_IR_MODELS;
    static final String API_V2_CLOUD_DB_IR_FUNCTIONS = API_V2 + CLOUD_DB_IR_FUNCTIONS;
    static final String API_V2_GC_NETWORK_CONFIGURATION = API_V2 + GC_NETWORK_CONFIGURATION;
    /**
     * Resolves to "/api/v2/gc/GC10012/networkConfiguration".
     */
    static final String API_V2_GC10012_CONFIGURATION = API_V2 + GC10012_CONFIGURATION;
    static final String API_V2_ITACH_FLEX_ETHERNET_CONFIGURATION  = API_V2 + ITACH_FLEX_ETHERNET_CONFIGURATION ;
    static final String API_V2_GC_CHANGE_RELAY_TYPE = API_V2 + GC_CHANGE_RELAY_TYPE;
    static final String API_V2_GC_SAVE_DEVICE = API_V2 + "/gc/saveDevice";
    static final String API_V2_GC_GET_DEVICES = API_V2 + "/gc/getDevices";

    /**
     * Listener, TCP and serial device paths are literals, e.g. API_V2_TCP_GET_DEVICE is
     * "/api/v2/tcp/getDevices", while the listener ones stay under "/gc".
     */
    static final String API_V2_LISTENER_SAVE_DEVICE = API_V2 + "/gc/saveListenerDevice";
    static final String API_V2_LISTENER_GET_DEVICES = API_V2 + "/gc/getListenerDevices";
    static final String API_V2_TCP_GET_DEVICE = API_V2 + "/tcp/getDevices";
    static final String API_V2_TCP_SAVE_DEVICE = API_V2 + "/tcp/saveDevice";
    static final String API_V2_SERIAL_GET_DEVICE = API_V2 + "/serial/getDevices";
    static final String API_V2_SERIAL_SAVE_DEVICE = API_V2 + "/serial/saveDevice";

    /**
     * Only the firmware root is a composite; the three segments after it are not joined to it
     * anywhere in this interface. Appending one gives e.g. "/api/v2/firmware/currentVersion".
     */
    static final String API_V2_FIRMWARE = API_V2 + "/firmware";
    static final String CURRENT_VERSION = "/currentVersion";
    static final String DOWNLOAD_STATUS = "/downloadStatus";
    static final String UPDATE_STATUS = "/updateStatus";

    /**
     * Combined below as API_V2 + NOTIFICATION + segment, e.g. "/api/v2/notification/testMail".
     */
    static final String NOTIFICATION = "/notification";
    static final String EMAIL_SETTINGS = "/emailSettings";
    static final String TEST_MAIL = "/testMail";
    static final String NOTIFICATION_SETTINGS = "/notificationSettings";
    static final String SUBJECTLINE_SETTINGS = "/subjectlineSettings";

    static final String DOWNLOAD = "/download";
    static final String CEC_CODES = "/cecCodes";
    static final String SYSTEM_KEYWORDS = "/systemKeywords";
    static final String VIDEO_WALL = "/videoWall";
    static final String CONFIG = "/config";

    /**
     * Segments for director settings, the scheduler, events and presets. DELETE_EVENT and
     * REARRANGE_EVENT are reused in the composites that follow, but SCHEDULER, GET_EVENTS and
     * SAVE_EVENT are not.
     */
    static final String EXPORT_DIRECTOR_SETTINGS = "/exportDirectorSettings";
    static final String IMPORT_DIRECTOR_SETTINGS = "/importDirectorSettings";
    static final String SCHEDULER = "/scheduler";
    static final String GET_EVENTS = "/getEvents";
    static final String SAVE_EVENT = "/saveEvent";
    static final String DELETE_EVENT = "/deleteEvent";
    static final String EVENTS = "/events";
    static final String REPEAT_CONNECT = "/repeatConnect";
    static final String PRESET_GENERATE_QR_CODE = "/generatePresetQRCode";
    static final String CONFIRMATION_DATA = "/confirmationData";
    static final String DOWNLOAD_ALL = "/downloadAll";
    static final String IMPORT = "/import";
    static final String IMPORT_ALL = "/importAll";
    static final String QR = "/qr";
    static final String PUBLIC = "/public";
    static final String REARRANGE_EVENT = "/rearrangeEvent";

    static final String API_V2_TOOLS_CEC_CODES = API_V2 + TOOLS + CEC_CODES;

    /**
     * API_V2_PRESET_PRESET_NAMES builds on API_V2_PRESET while the rest repeat API_V2 + PRESET;
     * both forms give the same prefix, e.g. "/api/v2/preset/presetNames" and "/api/v2/preset/add".
     */
    static final String API_V2_PRESET = API_V2 + PRESET;
    static final String API_V2_PRESET_PRESET_NAMES = API_V2_PRESET + PRESET_NAMES;
    static final String API_V2_PRESET_LOAD_COMMANDS = API_V2 + PRESET + LOAD_COMMANDS;
    static final String API_V2_PRESET_ADD = API_V2 + PRESET + ADD;
    static final String API_V2_PRESET_EDIT = API_V2 + PRESET + EDIT;
    static final String API_V2_PRESET_DOWNLOAD = API_V2 + PRESET + DOWNLOAD;
    static final String API_V2_PRESET_DOWNLOAD_ALL = API_V2 + PRESET + DOWNLOAD_ALL;
    static final String API_V2_PRESET_IMPORT = API_V2 + PRESET + IMPORT;
    static final String API_V2_PRESET_IMPORT_ALL = API_V2 + PRESET + IMPORT_ALL;
    /**
     * Adds a "/public" level before the preset segments: "/api/v2/public/preset/qr".
     */
    static final String API_V2_PUBLIC_PRESET_QR = API_V2 + PUBLIC + PRESET + QR;

    static final String API_V2_NOTIFICATION_EMAIL_SETTINGS = API_V2 + NOTIFICATION + EMAIL_SETTINGS;
    static final String API_V2_NOTIFICATION_TEST_MAIL = API_V2 + NOTIFICATION + TEST_MAIL;
    static final String API_V2_NOTIFICATION_NOTIFICATION_SETTINGS = API_V2 + NOTIFICATION + NOTIFICATION_SETTINGS;
    static final String API_V2_NOTIFICATION_SUBJECTLINE_SETTINGS = API_V2 + NOTIFICATION + SUBJECTLINE_SETTINGS;
    /**
     * Literal last segments: "/api/v2/preset/execute" and "/api/v2/tools/asciiToHex".
     */
    static final String API_V2_PRESET_EXECUTE = API_V2 + PRESET + "/execute";
    static final String API_V2_TOOLS_ASCII_TO_HEX = API_V2 + TOOLS + "/asciiToHex";

    static final String API_V2_SYSTEM_KEYWORDS = API_V2 + SYSTEM_KEYWORDS;
    /**
     * Two segments after the prefix: "/api/v2/videoWall/config".
     */
    static final String API_V2_VIDEO_WALL_CONFIG = API_V2 + VIDEO_WALL + CONFIG;

    static final String API_V2_EXPORT_DIRECTOR_SETTINGS = API_V2 + EXPORT_DIRECTOR_SETTINGS;
    static final String API_V2_IMPORT_DIRECTOR_SETTINGS = API_V2 + IMPORT_DIRECTOR_SETTINGS;
    /**
     * These three embed "/scheduler" and the event name in one literal, so changing SCHEDULER,
     * GET_EVENTS, SAVE_EVENT or DELETE_EVENT does not alter them; this one is
     * "/api/v2/scheduler/getEvents".
     */
    static final String API_V2_SCHEDULER_GET_EVENTS = API_V2 + "/scheduler/getEvents";
    static final String API_V2_SCHEDULER_SAVE_EVENT = API_V2 + "/scheduler/saveEvent";
    static final String API_V2_SCHEDULER_DELETE_EVENT = API_V2 + "/scheduler/deleteEvent";
    /**
     * Mixes a literal and a constant: "/api/v2/scheduler/rearrangeEvent".
     */
    static final String API_V2_SCHEDULAR_REARRANGE_EVENT = API_V2 + "/scheduler" + REARRANGE_EVENT;
    static final String API_V2_GET_ALL_EVNENTS = API_V2 + "/getAllEvents";
    static final String API_V2_EVENTS = API_V2 + EVENTS;
    static final String API_V2_EVENTS_REPEAT_CONNECT = API_V2 + EVENTS  + REPEAT_CONNECT ;
    /**
     * Same last segment as the scheduler delete path but under events:
     * "/api/v2/events/deleteEvent" versus "/api/v2/scheduler/deleteEvent".
     */
    static final String API_V2_EVENTS_DELETE_EVENT = API_V2 + EVENTS  + DELETE_EVENT ;
    static final String API_V2_DOWNLOAD_QR_CODE = API_V2 + "/downloadQRCode";
    /**
     * Sits directly under the prefix as "/api/v2/generatePresetQRCode", whereas
     * API_V2_PRESET_CONFIRMATION_DATA goes under PRESET as "/api/v2/preset/confirmationData".
     */
    static final String API_V2_PRESET_GENERATE_QR_CODE = API_V2 + PRESET_GENERATE_QR_CODE;
    static final String API_V2_PRESET_CONFIRMATION_DATA = API_V2 + PRESET + CONFIRMATION_DATA;

    /**
     * Uses "/api" directly instead of API_V2, giving "/api/updateNetwork" outside the versioned
     * prefix.
     */
    static final String API_UPDATE_NETWORK = "/api" + "/updateNetwork";
    static final String API_V2_DUAL_NIC_DHCP_RANGE = API_V2 + "/dualNicDhcpRange";
    static final String API_V2_CHECK_DUAL_NIC_IN_RANGE = API_V2 + "/checkDualNicInRange";

    /**
     * Further gc-level literals, e.g. "/api/v2/gc/removeDeviceConnection" and
     * "/api/v2/gc/flcRsMode".
     */
    static final String API_V2_REMOVEDEVICECONNECTION = API_V2 + "/gc/removeDeviceConnection";
    static final String API_V2_SET_FLEX_TO_DEFAULT = API_V2 + "/gc/setFlexToDefault";
    static final String API_V2_SET_FLC_RS_MODE = API_V2 + "/gc/flcRsMode";
}
