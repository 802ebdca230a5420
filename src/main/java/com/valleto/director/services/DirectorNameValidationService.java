/*
 * Adds nothing to the common name validation service; every behavior is inherited from it
 * unchanged.
 */
package com.valleto.director.services;

import com.valleto.common.services.CommonNameValidationService;

public class DirectorNameValidationService extends CommonNameValidationService
{

}
