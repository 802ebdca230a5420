/*
 * Abstract source of devices for the common code: products implement the lookups, and the shared
 * validateAlias checks an alias against every device that getDevices returns.
 */
package com.valleto.common.services;

import com.valleto.common.domains.CommonDevice;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.util.Utils;

import java.util.List;

/**
 * Gives the common code the product's devices.
 */
public abstract class CommonDataHelperService extends CommonAbstractService {

    public abstract List<CommonDevice> getDevices();

    public abstract List<CommonDevice> getDevicesByGroup(String group);

    public abstract List<CommonDevice> getfilteredDevicesOnCount();

    public abstract CommonDevice getDeviceByName(String name);

    public abstract void updateDeviceWithDeviceMetaData(String mac);

    /** An alias may not be another device's alias or name. */
    public void validateAlias(String mac, String alias) throws AppException {
        // A null or empty alias is accepted without scanning the devices.
        if (Utils.checkNullEmpty(alias)) {
            return;
        }
        for (CommonDevice device : getDevices()) {
            // The device with the given MAC is skipped, so it may keep its own alias or use its
            // own name. For example, alias "Lobby" for device A fails if device B is named
            // "lobby", because the comparison ignores case.
            if (!Utils.checkEqualsIgnoreNullAndCase(device.getMacAddress(), mac)
                    && (Utils.checkEqualsIgnoreNullAndCase(device.getAlias(), alias)
                            || Utils.checkEqualsIgnoreNullAndCase(device.getName(), alias))) {
                throw new AppException("duplicateAlias");
            }
        }
    }
}
