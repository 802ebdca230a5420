package com.valleto.common.services;

import com.valleto.common.enums.ObjectType;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.util.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Names of devices must not be words the console reads as targets (all, all_tx, all_rx) or the
 * reserved group names.
 */
public class CommonNameValidationService extends CommonAbstractService {

    private static final List<String> KEYWORDS = Arrays.asList("all", "all_tx", "all_rx", "all_devices", "ungrouped");

    public Object getKeyWords() {
        return KEYWORDS;
    }

    public void validateName(String name, ObjectType type) throws AppException {
        if (Utils.checkNullEmpty(name) || name.trim().isEmpty()) {
            throw new AppException("emptyName");
        }
        if (name.contains(" ")) {
            throw new AppException("spaceNotAllowed");
        }
        if (Utils.containsIgnoreCase(KEYWORDS, name)) {
            throw new AppException("reservedKeyword");
        }
    }
}
