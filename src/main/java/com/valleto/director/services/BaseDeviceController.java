/*
 * Base for device controllers: declares the device operations each subclass implements and
 * supplies the shared telnet plumbing. Each device address gets one cached TelnetManager session,
 * opened on first use by getSession. run locks that session so commands to one device go one at a
 * time, and it records a busy timestamp that isDeviceBusy reads. On a connection failure it drops
 * the session so the next call reconnects. The executeCommand, executeCommands and
 * getCommandResult variants only build the command list, optionally ending with gbparam save,
 * before calling run. Remaining helpers map property values onto RawDeviceData setters, test the
 * TCP port and close sessions.
 */
package com.valleto.director.services;

import com.valleto.common.exceptions.AppException;
import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.DirectorConstants;
import com.valleto.director.api.ShellCommands;
import com.valleto.director.api.TelnetManager;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.DeviceAttributeValue;
import com.valleto.director.domains.RawDeviceData;
import com.valleto.director.domains.ThunderProperties;
import com.valleto.director.domains.UDPDeviceData;
import com.valleto.director.enums.DeviceAttribute;
import com.valleto.director.enums.DisplayControlMethod;
import com.valleto.director.enums.DisplayControlState;
import com.valleto.director.enums.IpMode;
import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.SoipParity;
import com.valleto.director.enums.SoipProtocol;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Talks to the endpoints over their telnet shell (TelnetManager on DirectorConstants.TCP_PORT), one
 * session per device, used by one command at a time. A reply is what the shell printed before its
 * prompt; commands that change settings print nothing, so any text they return is an error.
 */
public abstract class BaseDeviceController extends DirectorServiceBase {

    /**
     * Keyed by device IP; entries are added by getSession and removed on a connection failure in
     * run, by closeSession, and after sendWithoutReply.
     */
    private final Map<String, TelnetManager> sessions = new ConcurrentHashMap<>();
    /** Device ip to the time its session was taken, while a command runs. */
    private final Map<String, Long> busySince = new ConcurrentHashMap<>();

    /**
     * The abstract operations below come from each concrete controller; this class only provides
     * the session and command helpers they can call.
     */
    public abstract List<RawDeviceData> getDevicesDetails(String controllerIp, List<UDPDeviceData> udpDevices);

    public abstract RawDeviceData getDeviceDetail(String ipAddress, Device device)
            throws ConnectionFailedException, CommandFailedException;

    public abstract void updateDeviceAttributes(String ipAddress, List<DeviceAttributeValue> values)
            throws CommandFailedException, ConnectionFailedException;

    public abstract List<String> updateDeviceAttribute(String ipAddress, DeviceAttribute attribute, Object value)
            throws ConnectionFailedException, CommandFailedException;

    public abstract List<String> updateDeviceAttribute(String ipAddress, DeviceAttribute attribute, Object value,
            boolean executeCmds) throws CommandFailedException, ConnectionFailedException;

    public abstract void updateEdid(String ipAddress, String edid) throws ConnectionFailedException, CommandFailedException;

    public abstract String updateDeviceNetworkSettings(String ipAddress, IpMode ipMode, String newIpAddress,
            String netmask, String gatewayIp) throws ConnectionFailedException, CommandFailedException;

    public abstract void getLmparamData(String ipAddress, RawDeviceData rawDeviceData, boolean onlyState)
            throws ConnectionFailedException, CommandFailedException;

    public abstract void getTimingInfoData(String ipAddress, RawDeviceData rawDeviceData)
            throws ConnectionFailedException, CommandFailedException;

    public abstract String getEncoderEdid(String ipAddress) throws ConnectionFailedException, CommandFailedException;

    public abstract List<RawDeviceData> getAllDecoderChannels(String controllerIp, List<Device> affectedDecoders)
            throws ConnectionFailedException, CommandFailedException;

    public abstract void updateSerialInterfaceSettings(String ipAddress, SoipFeedbackMode soipFeedbackMode,
            SoipProtocol soipProtocol, SoipParity soipParity, int baudRate, int dataBits, int stopBits,
            int soipTokenTimeout, boolean feedbackModeChanged) throws ConnectionFailedException, CommandFailedException;

    public abstract String joinOrLeaveDevice(String ipAddress, String command)
            throws ConnectionFailedException, CommandFailedException;

    public abstract String executeDeviceStatusCommand(String ipAddress, List<String> commands)
            throws ConnectionFailedException, CommandFailedException;

    public abstract void saveDeviceResolution(String ipAddress, String value, boolean updateMode)
            throws ConnectionFailedException, CommandFailedException;

    public abstract void changeMode(String ipAddress) throws ConnectionFailedException, CommandFailedException;

    public abstract void executeDisplayControlCommand(String ipAddress, DisplayControlState state,
            DisplayControlMethod method, String command, String soipParams)
            throws ConnectionFailedException, CommandFailedException, AppException;

    public abstract void executeIdentifyOnCommand(String ipAddress, String deviceName)
            throws ConnectionFailedException, CommandFailedException, AppException;

    public abstract void executeIdentifyOffCommand(String ipAddress)
            throws ConnectionFailedException, CommandFailedException, AppException;

    public abstract void executeMulticastIpCommand(String ipAddress, Integer value)
            throws ConnectionFailedException, CommandFailedException;

    public abstract void resetDevice(String ipAddress) throws ConnectionFailedException, CommandFailedException;

    public abstract String executeSendSerialCommand(String ipAddress, String command)
            throws ConnectionFailedException, CommandFailedException;

    public abstract String executeSendInfraredCommand(String ipAddress, String command)
            throws ConnectionFailedException, CommandFailedException;

    public abstract String executeSendCecCommand(String ipAddress, String command)
            throws ConnectionFailedException, CommandFailedException;

    /** Runs the commands and, unless skipped, "gbparam save"; returns what they printed. */
    public String executeCommand(String ipAddress, boolean skipGbparamSave, String[] commands)
            throws ConnectionFailedException, CommandFailedException {
        // Passes gbparamSave true, so the save command is appended exactly when skipGbparamSave is
        // false, and output is always collected.
        return executeCommand(ipAddress, skipGbparamSave, true, commands);
    }

    /** As above; with gbparamSave false no "gbparam save" follows (sends to the device's ports). */
    public String executeCommand(String ipAddress, boolean skipGbparamSave, boolean gbparamSave, String[] commands)
            throws ConnectionFailedException, CommandFailedException {
        // Copied into an ArrayList because the list from Arrays.asList cannot grow and the save
        // command may be appended.
        List<String> list = new ArrayList<>(Arrays.asList(commands));
        // The save is added only when skipGbparamSave is false and gbparamSave is true.
        if (!skipGbparamSave && gbparamSave) {
            list.add(ShellCommands.GBPARAM_SAVE);
        }
        return run(ipAddress, list, true);
    }

    /**
     * Runs the commands (a command may hold several lines) with "gbparam save" after them unless
     * skipped. With collectOutput, what the commands print is returned: empty means success.
     */
    public String executeCommands(String ipAddress, boolean skipGbparamSave, List<String> commands,
            boolean collectOutput) throws ConnectionFailedException, CommandFailedException {
        List<String> list = new ArrayList<>();
        for (String command : commands) {
            // Each multi-line command is split on newlines, so "a\nb" is sent to the shell as two
            // commands.
            list.addAll(Utils.getValueAsList(command, "\n", true, true));
        }
        if (!skipGbparamSave) {
            list.add(ShellCommands.GBPARAM_SAVE);
        }
        String result = run(ipAddress, list, collectOutput);
        // With collectOutput false run appends nothing, so an empty string comes back whatever the
        // device printed.
        return collectOutput ? result : "";
    }

    /** What the command printed. */
    public String getCommandResult(String ipAddress, String command)
            throws ConnectionFailedException, CommandFailedException {
        // A single command with no gbparam save; the reply is the echo-stripped text.
        return run(ipAddress, Utils.createList(command), true);
    }

    private String run(String ipAddress, List<String> commands, boolean collect)
            throws ConnectionFailedException, CommandFailedException {
        // getSession may open a connection here and can throw before any busy mark is set.
        TelnetManager session = getSession(ipAddress);
        // Locking on the session object serializes commands to one device while other devices run
        // in parallel; sendWithoutReply takes the same lock.
        synchronized (session) {
            // The busy mark is set only after the lock is held, so a thread still waiting for the
            // lock is not counted as running.
            busySince.put(ipAddress, System.currentTimeMillis());
            session.setInUse(true);
            try {
                StringBuilder out = new StringBuilder();
                for (String command : commands) {
                    LogManager.logDebug(String.format("Executing command %s for '%s'", command, ipAddress));
                    String result = stripEcho(command,
                            session.executeCommand(command, true, DirectorConstants.TCP_RESULT_DELAY / 10, true));
                    // Empty replies are skipped and the rest joined with newlines, e.g. replies
                    // "", "x", "y" give "x\ny"; with collect false nothing is kept.
                    if (collect && !Utils.checkNullEmpty(result)) {
                        out.append(out.length() > 0 ? "\n" : "").append(result);
                    }
                }
                return out.toString();
            }
            catch (ConnectionFailedException e) {
                // The broken session is removed before closing so the next getSession opens a new
                // connection; the exception still reaches the caller, and other exception types
                // leave the session cached.
                sessions.remove(ipAddress);
                session.closeSocket();
                throw e;
            }
            finally {
                // Clears the in-use flag and busy mark on every exit, whether the commands
                // succeeded or threw.
                session.setInUse(false);
                busySince.remove(ipAddress);
            }
        }
    }

    /** Drops the command if the shell echoed it, and surrounding blank lines. */
    private String stripEcho(String command, String result) {
        // A null reply counts as empty output.
        if (result == null) {
            return "";
        }
        String text = result.replace("\r", "");
        // If the text begins with the trimmed command, everything up to and including the next
        // newline goes, e.g. "cmd\nreply" becomes "reply" and "cmd" alone becomes ""; an echo
        // later in the text is kept.
        if (text.trim().startsWith(command.trim())) {
            int newLine = text.indexOf('\n', text.indexOf(command.trim()));
            text = newLine < 0 ? "" : text.substring(newLine + 1);
        }
        return text.trim();
    }

    /**
     * Double-checked lookup: the unlocked get serves the common case, and the second get under the
     * sessions lock stops two threads opening two connections to one device.
     */
    private TelnetManager getSession(String ipAddress) throws ConnectionFailedException {
        TelnetManager session = sessions.get(ipAddress);
        if (session == null) {
            synchronized (sessions) {
                session = sessions.get(ipAddress);
                if (session == null) {
                    session = TelnetManager.open(ipAddress, DirectorConstants.TCP_PORT,
                            getConfigService().getIntValue("devices.telnetTimeout"), null);
                    sessions.put(ipAddress, session);
                }
            }
        }
        return session;
    }

    /** A command runs on the device, unless it has run longer than devices.telnetBusyTimeout. */
    public boolean isDeviceBusy(String ipAddress) {
        Long since = busySince.get(ipAddress);
        // A mark older than devices.telnetBusyTimeout milliseconds counts as free, e.g. with 30000
        // and a command started 40000 ms ago this returns false.
        return since != null && System.currentTimeMillis() - since < getConfigService().getIntValue("devices.telnetBusyTimeout");
    }

    /** "y", "yes", "true" and "1" are true. */
    public boolean getBoolean(Object value) {
        // Null becomes "" and is false; the value is trimmed first, so " 1 " counts as true.
        String text = value == null ? "" : String.valueOf(value).trim();
        return Utils.containsIgnoreCase(Arrays.asList("y", "yes", "true", "1"), text);
    }

    /**
     * Calls rawDeviceData's setters with the properties: each row is {property, setter, type} with
     * type null (text), "boolean" or "integer". With skipNull a missing property leaves the value.
     */
    public void setValues(RawDeviceData rawDeviceData, ThunderProperties props, boolean skipNull, String[][] rows) {
        for (String[] row : rows) {
            String value = props.getProperty(row[0]);
            // With skipNull false a missing property still calls the setter, passing null, false
            // or 0 depending on the type.
            if (value == null && skipNull) {
                continue;
            }
            value = value == null ? null : value.trim();
            try {
                // Uses the first public one-argument method named row[1] in getMethods order; if
                // no method matches, the row is skipped without a log entry.
                for (Method method : RawDeviceData.class.getMethods()) {
                    if (method.getName().equals(row[1]) && method.getParameterCount() == 1) {
                        Class<?> type = method.getParameterTypes()[0];
                        Object arg;
                        if ("boolean".equals(row[2])) {
                            // A primitive boolean parameter gets false for a missing value, while
                            // a Boolean parameter gets null for missing and the parsed value
                            // otherwise.
                            arg = type == boolean.class ? getBoolean(value) : (value == null ? null : getBoolean(value));
                        }
                        else if ("integer".equals(row[2])) {
                            // Only an optional minus followed by digits parses; "12.5" or "abc"
                            // give 0 for an int parameter and null for Integer, and a digit string
                            // beyond int range makes Integer.valueOf throw.
                            arg = value == null || !value.matches("-?\\d+") ? (type == int.class ? 0 : null) : Integer.valueOf(value);
                        }
                        else {
                            arg = value;
                        }
                        // A mismatched argument or failing setter throws; the catch logs it at
                        // debug level and only this row is skipped.
                        method.invoke(rawDeviceData, arg);
                        break;
                    }
                }
            }
            catch (Exception e) {
                LogManager.logDebug("Cannot set " + row[0] + " to " + value, e);
            }
        }
    }

    /** The device's shell port accepts a connection. */
    public boolean checkConnection(String id, String ipAddress) {
        try (Socket socket = new Socket()) {
            int timeout = getConfigService().getIntValue("devices.telnetTimeout");
            // A non-positive devices.telnetTimeout falls back to a 3000 ms connect timeout; any
            // failure, including a refused connection, yields false.
            socket.connect(new InetSocketAddress(ipAddress, DirectorConstants.TCP_PORT), timeout > 0 ? timeout : 3000);
            return true;
        }
        catch (Exception e) {
            LogManager.logDebug("No connection to " + id + " at " + ipAddress);
            return false;
        }
    }

    /** Sends a command that ends the session (such as "reboot") without waiting for a reply. */
    public void sendWithoutReply(String ipAddress, String command) throws ConnectionFailedException, CommandFailedException {
        TelnetManager session = getSession(ipAddress);
        synchronized (session) {
            // Runs under the same session lock as run, so it waits for a running command to
            // finish, but it sets no busy mark.
            session.executeCommand(command, false, 0, true);
        }
        // Reached only if the send returns; an exception from the send leaves the session cached.
        closeSession(ipAddress);
    }

    /** Closes the session of a device, e.g. after a reboot. */
    public void closeSession(String ipAddress) {
        // Removing before closing means later calls open a fresh session; an address with no
        // session is ignored.
        TelnetManager session = sessions.remove(ipAddress);
        if (session != null) {
            session.closeSocket();
        }
    }
}
