/*
 * A central registry of the program's services, reached through the static instance field, from
 * which services look each other up at call time. This class assigns neither instance nor most
 * service fields; subclass code does. getInstance answers null until that happens. initServices
 * assigns the executor and four services unconditionally, so values set in those fields before it
 * runs are replaced.
 */
package com.valleto.common.services;

import com.valleto.controlui.ControlUIAnalyticsService;
import com.valleto.controlui.ControlUIExecutionService;
import com.valleto.controlui.ControlUIService;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the program's services. The product's own manager extends it and assigns its services to the
 * common fields; initServices() here creates those the product does not assign.
 */
public class CommonServiceManager {

    /**
     * Null until a subclass assigns it; getInstance returns it as is.
     */
    protected static CommonServiceManager instance;

    protected ThreadPoolExecutor threadExecutor;
    protected CommonConfigService commonConfigService;
    protected CommonGroupService commonGroupService;
    protected CommonDirectorDataService commonDirectorDataService;
    protected CommonBroadcastService commonBroadcastService;
    protected CommonUserService commonUserService;
    protected CommonLoginService commonLoginService;
    protected CommonDataHelperService commonDataHelperService;
    protected CommonLanguageService commonLanguageService;
    protected CommonSecurityKeyService commonSecurityKeyService;
    protected CommonPresetsService commonPresetsService;
    protected CommonNameValidationService commonNameValidationService;
    protected CommonNotificationMailService commonNotificationMailService;
    protected CommonEventSchedularService commonEventSchedularService;
    protected ControlUIExecutionService controlUIExecutionService;
    protected ControlUIService controlUIService;
    protected ControlUIAnalyticsService controlUIAnalyticsService;

    public static CommonServiceManager getInstance() {
        return instance;
    }

    /** Creates the services the product does not assign itself. */
    public void initServices() {
        // Core size 0, no upper bound and a SynchronousQueue: each task goes to an idle thread or
        // a new one, nothing waits in a queue, and idle threads end after 60 seconds, so
        // background mails never wait behind each other.
        threadExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
        // Created here with the no-argument constructor; the other fields stay as a subclass set
        // them.
        commonNotificationMailService = new CommonNotificationMailService();
        commonEventSchedularService = new CommonEventSchedularService();
        controlUIService = new ControlUIService();
        controlUIAnalyticsService = new ControlUIAnalyticsService();
    }

    public ThreadPoolExecutor getThreadExecutor() {
        return threadExecutor;
    }

    public CommonConfigService getCommonConfigService() {
        return commonConfigService;
    }

    public CommonGroupService getCommonGroupService() {
        return commonGroupService;
    }

    public CommonDirectorDataService getCommonDirectorDataService() {
        return commonDirectorDataService;
    }

    public CommonUserService getCommonUserService() {
        return commonUserService;
    }

    public CommonLoginService getCommonLoginService() {
        return commonLoginService;
    }

    public CommonDataHelperService getCommonDataHelperService() {
        return commonDataHelperService;
    }

    public CommonLanguageService getCommonLanguageService() {
        return commonLanguageService;
    }

    public CommonPresetsService getCommonPresetsService() {
        return commonPresetsService;
    }

    public CommonNotificationMailService getCommonNotificationMailService() {
        return commonNotificationMailService;
    }

    public CommonEventSchedularService getCommonEventSchedularService() {
        return commonEventSchedularService;
    }

    public ControlUIExecutionService getControlUIExecutionService() {
        return controlUIExecutionService;
    }

    public ControlUIService getControlUIService() {
        return controlUIService;
    }

    public ControlUIAnalyticsService getControlUIAnalyticsService() {
        return controlUIAnalyticsService;
    }
}
