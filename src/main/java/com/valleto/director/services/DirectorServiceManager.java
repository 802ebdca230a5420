package com.valleto.director.services;

import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.LogManager;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Singleton Class extending the CommonServiceManager class
 */
public class DirectorServiceManager extends CommonServiceManager {

    /**
     * Static initializers run in textual order, so this object already exists when the static
     * block below copies it.
     */
    private static DirectorServiceManager instance = new DirectorServiceManager();

    /**
     * Every service field stays null until initServices() runs.
     */
    private DeviceService deviceService;
    private DeviceManager dataService;
    private DeviceCommunicationService deviceCommunicationService;
    private BaseDeviceController tcpService;
    private BaseUdpDeviceDiscovery udpService;
    private GroupService groupService;
    private MatrixService matrixService;
    private DirectorConfigService configService;
    private LayoutService layoutService;
    private LogService logHelperService;
    private DeviceMetaDataService directorDataService;
    private BroadcastService broadcastService;
    private DirectorUserService userService;
    private DeviceCommandHandler toolsService;
    private SystemSettings settingsService;
    private DirectorLoginService loginService;
    private LicenseService licenseService;
    private NetworkConfigManager networkService;
    private SystemService systemService;
    private LanguageService languageService;
    private CloudListener iotService;
    private UpdateManager directorUpdateService;
    private ManualDocumentLocator documentsService;
    private DeviceNotifier notificationService;
    private PermissionService permissionService;
    private SecurityKeyService securityKeyService;
    private LogoManager customSettingsService;
    private AnalyticsExecutionService analyticsService;
    private AnalyticsReporter reportsService;
    private TcpCommandService sendTcpService;
    private SerialCommandService sendSerialService;
    private DeviceDiscovery itachDiscovererService;
    private FirmwareUpdateManager firmwareService;
    private PresetService presetsService;
    private DirectorNotificationMailService notificationMailService;
    private VideoWallCommand videoWallService;
    private DirectorNameValidationService nameValidationService;
    private GlobalCacheService deviceDiscoveryService;
    private PresetEventScheduler schedulerService;
    private EventSettingService eventService;
    private DeviceSettingsCsv deviceImportExportService;
    private DeviceDataHelper dataHelperService;
    private PreviewCache previewCacheService;
    private EventRegistry allEventService;

    static {
        // Runs when this class is first initialized, for example by getInstance(); from then on,
        // CommonServiceManager.instance refers to this object.
        CommonServiceManager.instance = instance;
    }

    /**
     * Private, so the static instance is the only one. It holds no services until initServices()
     * is called.
     */
    private DirectorServiceManager() {
    }

    /**
     * Never null, but the returned manager's services are null until initServices() has run.
     */
    public static DirectorServiceManager getInstance() {
        return instance;
    }

    /**
     * Each call creates new service objects and overwrites every field. References fetched before
     * a repeat call point to the discarded objects.
     */
    @Override
    public void initServices() {
        // Runs before the assignments below, so any common field it sets that is assigned below is
        // overwritten by them.
        super.initServices();

        // Created first and published at once, so every constructor that follows gets a non-null
        // getConfigService().
        configService = new DirectorConfigService();
        // Each director service is also stored in its common field, so base-class code and
        // director code share one object.
        commonConfigService = configService;
        // Constructors run in this order while later fields are still null; a constructor that
        // reads a service created further down gets null.
        deviceService = new DeviceService();
        dataService = new DeviceManager();
        deviceCommunicationService  = new DeviceCommunicationService();
        tcpService = new DeviceController();
        udpService = new UdpDeviceDiscovery();
        groupService = new GroupService();
        commonGroupService = groupService;
        matrixService = new MatrixService();
        layoutService = new LayoutService();
        logHelperService = new LogService();
        directorDataService = new DeviceMetaDataService();
        commonDirectorDataService = directorDataService;
        broadcastService = new BroadcastService();
        commonBroadcastService = broadcastService;
        userService = new DirectorUserService();
        commonUserService = userService;
        loginService = new DirectorLoginService();
        commonLoginService = loginService;
        // This first helper is replaced by dataHelperService after every constructor has run.
        // Constructors in between that read the common field get this separate instance.
        commonDataHelperService = new DeviceDataHelper();
        toolsService = new DeviceCommandHandler();
        settingsService = new SystemSettings();
        licenseService = new LicenseService();
        systemService = new SystemService();
        networkService = new NetworkConfigManager();
        languageService = new LanguageService();
        commonLanguageService = languageService;
        directorUpdateService = new UpdateManager();
        documentsService = new ManualDocumentLocator();
        notificationService = new DeviceNotifier();
        permissionService = new PermissionService();
        securityKeyService = new SecurityKeyService();
        commonSecurityKeyService = securityKeyService;
        customSettingsService = new LogoManager();
        analyticsService = new AnalyticsExecutionService();
        reportsService = new AnalyticsReporter();
        sendTcpService = new TcpCommandService();
        sendSerialService = new SerialCommandService();
        itachDiscovererService = new DeviceDiscovery();
        firmwareService = new FirmwareUpdateManager();
        iotService = new CloudListener();
        presetsService = new PresetService();
        commonPresetsService = presetsService;
        notificationMailService = new DirectorNotificationMailService();
        videoWallService = new VideoWallCommand();
        nameValidationService = new DirectorNameValidationService();
        commonNameValidationService = nameValidationService;
        deviceDiscoveryService = new GlobalCacheService();
        schedulerService = new PresetEventScheduler();
        // Assigned only to the inherited field; this class keeps no field or getter of its own for
        // it.
        controlUIExecutionService = new PresetControlUIService();
        allEventService = new EventRegistry();
        eventService = new EventSettingService();
        deviceImportExportService = new DeviceSettingsCsv();
        // This is a second DeviceDataHelper, distinct from the one assigned to the common field
        // above.
        dataHelperService = new DeviceDataHelper();
        previewCacheService = new PreviewCache();

        // replaces the data helper assigned above with the one kept by this manager
        commonDataHelperService = dataHelperService;
    }

    /** Returns the shared thread executor, logging its active thread count.
     * @return the thread executor
     */
    public ThreadPoolExecutor getThreadExecutor() {
        // getActiveCount() gives the approximate number of threads executing tasks at this moment.
        LogManager.logDebug("ThreadPoolExecutor pool size:" + threadExecutor.getActiveCount());
        return threadExecutor;
    }


    // Director Services

    /** Returns an instance of the All Event Service.
     */
    public EventRegistry getAllEventService() { return allEventService; }

    /** Returns an instance of the Config Service.
     */
    public DirectorConfigService getConfigService() { return configService; }

    /** Returns an instance of the Device Service.
     */
    public DeviceService getDeviceService() {
        return deviceService;
    }

    /** Returns an instance of the Data Service.
     */
    public DeviceManager getDataService() {
        return dataService;
    }

    /** Returns an instance of the Device Communication Service.
     */
    public DeviceCommunicationService getDeviceCommunicationService() {
        return deviceCommunicationService;
    }

    /** Returns an instance of the TCP Service.
     */
    public BaseDeviceController getTCPService() {
        return tcpService;
    }

    /** Returns an instance of the UDP Service.
     */
    public BaseUdpDeviceDiscovery getUDPService() {
        return udpService;
    }

    /** Returns an instance of the Group Service.
     */
    public GroupService getGroupService() {
        return groupService;
    }

    /** Returns an instance of the Matrix Service.
     */
    public MatrixService getMatrixService() {
        return matrixService;
    }

    /** Returns an instance of the Layout Service.
     */
    public LayoutService getLayoutService() {
        return layoutService;
    }

    /** Returns an instance of the Log Helper Service.
     */
    public LogService getLogHelperService() {
        return logHelperService;
    }

    /** Returns an instance of the Director Data Service.
     */
    public DeviceMetaDataService getDirectorDataService() {
        return directorDataService;
    }

    /** Returns an instance of the Broadcast Service.
     */
    public BroadcastService getBroadcastService() {
        return broadcastService;
    }

    /** Returns an instance of the User Service.
     */
    public DirectorUserService getUserService() {
        return userService;
    }

    /** Returns an instance of the Tool Service.
     */
    public DeviceCommandHandler getToolsService() {
        return toolsService;
    }

    /** Returns an instance of the Settings Service.
     */
    public SystemSettings getSettingsService() {
        return settingsService;
    }

    /** Returns an instance of the Login Service.
     */
    public DirectorLoginService getLoginService() { return loginService; }

    /** Returns an instance of the Network Service.
     */
    public NetworkConfigManager getNetworkService() {
        return networkService;
    }

    /** Returns an instance of the License Service.
     */
    public LicenseService getLicenseService() {
        return licenseService;
    }
    /** Updates the License Service with a new instance of a license service
     * @param licenseService
     */
    public void setLicenseService(LicenseService licenseService) {
        // From now on getLicenseService() returns the new object, while references fetched earlier
        // keep the old one. Null is stored as given.
        this.licenseService = licenseService;
    }

    /** Returns an instance of the System Service.
     */
    public SystemService getSystemService() {
        return systemService;
    }
    /** Updates the System Service with a new instance of a system service
     * @param systemService
     */
    public void setSystemService(SystemService systemService) {
        // From now on getSystemService() returns the new object, while earlier references keep the
        // old one. Null is stored as given.
        this.systemService = systemService;
    }


    /** Returns an instance of the Language Service.
     */
    public LanguageService getLanguageService() {
        return languageService;
    }

    /** Returns an instance of the Director Update Service.
     */
    public UpdateManager getDirectorUpdateService() {
        return directorUpdateService;
    }

    /** Returns an instance of the Manual Document Locator.
     */
    public ManualDocumentLocator getDocumentsService() {
        return documentsService;
    }

    /** Returns an instance of the Preview Cache Service.
     *
     */
    public PreviewCache getPreviewCacheService() {
        return previewCacheService;
    }

    /** Returns an instance of the Security Key Service.
     */
    public SecurityKeyService getSecurityKeyService() {
        return securityKeyService;
    }

    /** Returns the IoT Service.
     */
    public CloudListener getIotService() {
        return iotService;
    }

    /** Returns an instance of the Notification Service.
     */
    public DeviceNotifier getNotificationService() {
        return notificationService;
    }


    /** Returns an instance of the Permission Service.
     */
    public PermissionService getPermissionService() {
        return permissionService;
    }

    /** Returns an instance of the Custom Settings Service.
     */
    public LogoManager getCustomSettingsService() {
        return customSettingsService;
    }


    /** Returns an instance of the Analytics Service.
     */
    public AnalyticsExecutionService getAnalyticsService() {
        return analyticsService;
    }


    /** Returns an instance of the Reports Service.
     */
    public AnalyticsReporter getReportsService() {
        return reportsService;
    }



    /** Returns an instance of the Send TCP Command Service.
     */
    public TcpCommandService getSendTcpService() {
        return sendTcpService;
    }

    /** Returns an instance of the Send Serial Command Service.
     */
    public SerialCommandService getSendSerialService() {
        return sendSerialService;
    }

    /** Returns an instance of the iTachDiscoverer Service.
     */
    public DeviceDiscovery getItachDiscovererService() {
        return itachDiscovererService;
    }

    /** Returns an instance of the Firmware Service.
     */
    public FirmwareUpdateManager getFirmwareService() {
        return firmwareService;
    }

    /** Returns an instance of the Presets Service.
     */
    public PresetService getPresetsService() {
        return presetsService;
    }

    /** Returns an instance of the Notification Mail Service.
     */
    public DirectorNotificationMailService getNotificationMailService() {
        return notificationMailService;
    }

    /** Returns an instance of the Director Video Wall Service.
     */
    public VideoWallCommand getVideoWallService() {
        return videoWallService;
    }

    /** Returns an instance of the Director Name Validation Service.
     */
    public DirectorNameValidationService getNameValidationService() {
        return nameValidationService;
    }

    /** Returns an instance of the Device Discovery Service.
     */
    public GlobalCacheService getDeviceDiscoveryService() {
        return deviceDiscoveryService;
    }

    /**
     * Returns the same object as getTCPService().
     */
    public BaseDeviceController getTcpService() {
        return tcpService;
    }

    /**
     * Returns the same object as getUDPService().
     */
    public BaseUdpDeviceDiscovery getUdpService() {
        return udpService;
    }

    public PresetEventScheduler getSchedulerService() {
        return schedulerService;
    }

    public EventSettingService getEventService() {
        return eventService;
    }

    public DeviceSettingsCsv getDeviceImportExportService() {
        return deviceImportExportService;
    }

    /**
     * Same as {@link #getInstance()}.
     *
     * @return {@link DirectorServiceManager} singleton
     */
    public static DirectorServiceManager getServiceManager() {
        return instance;
    }

    public DeviceDataHelper getDataHelperService() {
        // After initServices() finishes, this is the same object held in commonDataHelperService.
        return dataHelperService;
    }
}
