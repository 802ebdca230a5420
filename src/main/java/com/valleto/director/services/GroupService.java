/*
 * Director-side group service that inherits all of its behaviour from the common group service.
 */
package com.valleto.director.services;

import com.valleto.common.services.CommonGroupService;

public class GroupService extends CommonGroupService {

}
