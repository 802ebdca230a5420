package com.valleto.common.domains;

import com.valleto.director.domains.GCDevice;

/**
 * A Global Cache unit saved as a listener: a GCDevice whose sensor changes run presets.
 */
public class Listener extends GCDevice {
}
