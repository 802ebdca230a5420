package com.valleto.common.services;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the program's services. The product's own manager extends it and assigns its services to the
 * common fields.
 */
public class CommonServiceManager {

    protected static CommonServiceManager instance;

    protected ThreadPoolExecutor threadExecutor;
    protected CommonConfigService commonConfigService;

    public static CommonServiceManager getInstance() {
        return instance;
    }

    /** Creates the services the product does not assign itself. */
    public void initServices() {
        threadExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    public CommonConfigService getCommonConfigService() {
        return commonConfigService;
    }

    public ThreadPoolExecutor getThreadExecutor() {
        return threadExecutor;
    }
}
