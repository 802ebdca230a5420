/*
 * Gives director services a common base in which each getter reads its service from the
 * DirectorServiceManager singleton at call time, so subclasses get whatever instance the manager
 * holds at that moment rather than one captured earlier.
 */
package com.valleto.director.services;

import com.valleto.common.services.CommonAbstractService;

/**
 * Class extending the CommonAbstractService class with accessors for the director's services.
 *
 */
public class DirectorServiceBase extends CommonAbstractService {

    protected DirectorServiceManager serviceManager = DirectorServiceManager.getInstance();

    /**
     * Points the inherited commonServiceManager at the same singleton, so CommonAbstractService
     * code and these getters share one registry.
     */
    public DirectorServiceBase() {
        commonServiceManager = serviceManager;
    }


    /**
     * Until the manager's initServices has run, its service fields are unset, so these getters
     * return null.
     */
    public DirectorConfigService getConfigService() {
        return serviceManager.getConfigService();
    }

    public DeviceManager getDataService() {
        return serviceManager.getDataService();
    }

    public DeviceCommunicationService getDeviceCommunicationService() {
        return serviceManager.getDeviceCommunicationService();
    }

    public DeviceMetaDataService getDirectorDataService() {
        return serviceManager.getDirectorDataService();
    }

    public DeviceService getDeviceService() {
        return serviceManager.getDeviceService();
    }

    public LanguageService getLanguageService() {
        return serviceManager.getLanguageService();
    }

    public GroupService getGroupService() {
        return serviceManager.getGroupService();
    }

    public ManualDocumentLocator getDocumentService() {
        return serviceManager.getDocumentsService();
    }

    public PreviewCache getPreviewCacheService() {
        return serviceManager.getPreviewCacheService();
    }
}
