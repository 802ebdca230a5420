/*
 * Runs one text console command per handle call: the command string is split into tokens, validate
 * checks them, and the executeCommand hook does the work. Subclasses change behaviour by
 * overriding these three hooks. Replies are templates looked up by key in the language service and
 * filled in with String.format. Helper checks throw DataException with a finished reply, and
 * handle returns that message as its result. The inUse flag is true only while handle runs.
 */
package com.valleto.director.command;

import com.valleto.common.console.CmdType;
import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;
import com.valleto.director.services.DeviceManager;
import com.valleto.director.services.DirectorServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrTokenizer;

public class DirectorCommandBase extends CommonCommandHandler {

    protected CmdType cmdType;
    protected String command;
    protected String[] tokens;
    protected boolean inUse;
    private boolean waitForSuccess;
    /**
     * Singleton taken when the object is built; it supplies the data, group, language and other
     * services used below.
     */
    protected DirectorServiceManager serviceManager = DirectorServiceManager.getInstance();

    @Override
    public String handle() {
        try {
            // Cleared in the finally block, so the flag drops on every exit from handle, whether
            // it returns or throws.
            setInUse(true);
            LogManager.logInfo("Executing command: " + command);
            tokens = parseCommand(command);
            String validateStr = validate();
            // A non-empty validation message replaces the command's result, and executeCommand is
            // never reached.
            if (!Utils.checkNullEmpty(validateStr))
                return validateStr;

            String response = executeCommand();
            if (response != null) {
                return response;
            }

            // A null from executeCommand means the default reply, built from the first two tokens.
            return getApiString("success", tokens[0], tokens[1]);

        } catch (IOException | AppException e) {
            // Connection and application errors are wrapped in the errorConnection template.
            // DataException messages are already complete replies and are returned unchanged.
            return getApiString("errorConnection", tokens[0], e.getMessage());
        } catch (DataException e) {
            return e.getMessage();
        } finally {
            setInUse(false);
        }
    }

    /**
     * Hook for subclasses. Returning null selects the default success reply in handle, and any
     * other string is sent back as it is.
     */
    protected String executeCommand() throws IOException, AppException {
        return null;
    }

    /**
     * The base rule only rejects an empty token array. Returning null or an empty string lets
     * handle continue.
     */
    public String validate() {
        if (tokens.length < 1)
            return getApiString("defaultError");
        return null;
    }

    /**
     * Splits on spaces and keeps quoted sections together without their quotes. Because empty
     * tokens are kept, a double space yields an empty token between the words.
     */
    public String[] parseCommand(String cmd) {
        StrTokenizer strToken = new StrTokenizer(cmd, StrMatcher.spaceMatcher(), StrMatcher.quoteMatcher());
        strToken.setIgnoreEmptyTokens(false);
        return strToken.getTokenArray();
    }

    @Override
    public boolean isInUse() {
        return inUse;
    }

    public void setInUse(boolean inUse) {
        this.inUse = inUse;
    }

    public boolean isWaitForSuccess() {
        return waitForSuccess;
    }

    protected DeviceManager getDataService() {
        return serviceManager.getDataService();
    }

    /**
     * Resolves the token in a fixed order: an exact device name first. Then, unless onlyDeviceName
     * is set, the ALL, ALL_TX and ALL_RX keywords, and finally a group name. A token that matches
     * nothing keeps type DEVICE with an empty list. A null token returns a list with no type or
     * devices set.
     */
    protected DeviceList getDeviceList(String deviceToken, boolean onlyDeviceName) {

        var deviceList = new DeviceList();
        if (deviceToken == null)
            return deviceList;

        TargetType type = TargetType.DEVICE;
        List devices = new ArrayList<>();

        var device = getDataService().getDeviceByName(deviceToken);

        if (device != null) {
            devices = Utils.createList(device);
        } else {
            if (!onlyDeviceName) {
                if (Utils.checkEqualsIgnoreNullAndCase(TargetType.ALL, deviceToken)) {
                    type = TargetType.ALL;
                    devices = getDataService().getDevices();
                } else if (Utils.checkEqualsIgnoreNullAndCase(TargetType.ALL_TX, deviceToken)) {
                    type = TargetType.ALL_TX;
                    devices = getDataService().getEncoders();
                } else if (Utils.checkEqualsIgnoreNullAndCase(TargetType.ALL_RX, deviceToken)) {
                    type = TargetType.ALL_RX;
                    devices = getDataService().getDecoders();
                } else {
                    var group = serviceManager.getGroupService().getGroupByName(deviceToken);
                    if (group != null) {
                        type = TargetType.GROUP;
                        devices = getDataService().getDevicesByGroup(group.getName());
                    }
                }
            }
        }

        deviceList.setType(type);
        deviceList.setDevices(devices);

        return deviceList;
    }

    /**
     * A null device throws an error chosen by deviceType: null gives deviceNotFound, "sender"
     * gives encoderNotFound and "receiver" gives decoderNotFound. Any other type string lets a
     * null device pass. A device that is present must also be connected.
     */
    protected void checkDeviceStatus(String deviceToken, Device device, String deviceType) {
        if (device == null) {
            if (deviceType == null) {
                throw new DataException(getApiString("deviceNotFound", tokens[0], tokens[1], deviceToken));
            } else {
                if (Utils.checkEquals(deviceType, "sender"))
                    throw new DataException(getApiString("encoderNotFound", tokens[0], tokens[1], deviceToken));
                else if (Utils.checkEquals(deviceType, "receiver"))
                    throw new DataException(getApiString("decoderNotFound", tokens[0], tokens[1], deviceToken));
            }
        }

        if (device != null) {
            if (!device.isConnected())
                throw new DataException(getApiString("deviceDisconnected", tokens[0], tokens[1], device.getName()));
        }
    }

    protected void checkIfEncoder(Device device) {
        if (!device.isEncoder())
            throw new DataException(getApiString("encoderNotFound", tokens[0], tokens[1], device.getName()));
    }

    protected void checkIfDecoder(Device device) {
        if (!device.isDecoder())
            throw new DataException(getApiString("decoderNotFound", tokens[0], tokens[1], device.getName()));
    }

    /**
     * Always throws, so callers can use it to abort the command at the point where the lookup
     * failed.
     */
    protected void throwDeviceNotFoundError(String deviceToken) {
        throw new DataException(getApiString("deviceNotFound", tokens[0], tokens[1], deviceToken));
    }

    protected void checkDeviceConnected(Device device) {
        if (!device.isConnected()) {
            throw new DataException(getApiString("deviceDisconnected", tokens[0], tokens[1], device.getName()));
        }
    }

    public String getApiString(String key) {
        return serviceManager.getLanguageService().getApiString(key);
    }

    /**
     * Looks up the template and fills it with args in order. For example, a template with two %s
     * filled with "send" and "gc" gives "send gc". A call with only a key goes to the
     * single-argument overload instead.
     */
    public String getApiString(String key, Object... args) {
        return String.format(getApiString(key), args);
    }

    @Override
    public void setWaitForSuccess(boolean waitForSuccess) {
        this.waitForSuccess = waitForSuccess;
    }

    public String getCommand() {
        return this.command;
    }

    @Override
    public void setCommand(String command) {
        this.command = command;
    }

    public String[] getTokens() {
        return this.tokens;
    }

    @Override
    public void setTokens(String[] tokens) {
        this.tokens = tokens;
    }
}
