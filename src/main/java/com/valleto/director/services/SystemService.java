/*
 * Director-side system service that inherits all of its behaviour from the common system service.
 */
package com.valleto.director.services;

import com.valleto.common.services.CommonSystemService;

public class SystemService extends CommonSystemService {

}
