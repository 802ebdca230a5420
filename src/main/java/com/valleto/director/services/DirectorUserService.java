package com.valleto.director.services;

import com.valleto.common.services.CommonUserService;

/**
 * User service for the director.
 */
public class DirectorUserService extends CommonUserService {
}
