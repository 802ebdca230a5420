/*
 * Director-side login service that inherits all behaviour from CommonLoginService unchanged.
 */
package com.valleto.director.services;

import com.valleto.common.services.CommonLoginService;

public class DirectorLoginService extends CommonLoginService {
}
