/*
 * Director-side broadcast service that adds nothing to CommonBroadcastService.
 */
package com.valleto.director.services;

import com.valleto.common.services.CommonBroadcastService;

public class BroadcastService extends CommonBroadcastService{

}
