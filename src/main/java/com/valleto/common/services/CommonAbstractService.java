package com.valleto.common.services;

/**
 * Base of every service: gives access to the shared service manager.
 */
public abstract class CommonAbstractService {

    protected CommonServiceManager commonServiceManager = CommonServiceManager.getInstance();
}
