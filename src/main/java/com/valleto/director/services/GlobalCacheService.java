/*
 * Drives networked IR, relay, sensor and serial controller units for the director, either by
 * building text commands of the form "send gc <ip> <port> <verb>" and running them through the
 * CommandRouter singleton, or by sending HTTP GET, POST and PUT requests to each unit's web pages
 * and JSON API. IR learning is a cycle between learnIR, changeLearnMode and readStream,
 * coordinated through the volatile learnModeOn flag: learnIR sends the start or stop command,
 * changeLearnMode then has readStream poll a TCP connection until a carriage return arrives, and
 * that read turns learning off through the same path. Relay, sensor and signal queries split
 * comma-separated replies and read fixed field positions into maps that are returned as JSON.
 * Saved devices and listener devices are stored as JSON lists keyed by MAC, in two files under the
 * configured home's data directory.
 */
package com.valleto.director.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.command.CommandRouter;
import com.valleto.director.api.ConnectionSession;
import com.valleto.director.domains.GCDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * serviceManager is not declared here, so it is inherited from DirectorServiceBase; it supplies
 * the TCP send service used for learning and the config service that gives the home directory for
 * the device files.
 */
public class GlobalCacheService extends DirectorServiceBase {

    /**
     * Only the getter and setter below touch this map; the setter replaces the instance outright.
     */
    private Map<String, String> translatoriTachUnits = new HashMap<>();
    /**
     * A LinkedHashMap keeps insertion order only until setTranslatoriTachUnitObjects swaps in
     * whatever map the caller passes.
     */
    private Map<String, Map<String,String>> translatoriTachUnitObjects = new LinkedHashMap<>();
    /**
     * Volatile so that the polling loop in readStream sees a change made by another thread on its
     * next pass, within about 500 ms.
     */
    private volatile boolean learnModeOn;
    /**
     * Shared by the two device-list readers; the JSON builders further down create their own
     * mappers.
     */
    final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The map must hold "ip" and "port" and is also the map passed on to changeLearnMode, so its
     * "isLearnModeOn" entry gets overwritten here. If learnModeOn is already false the loop is
     * skipped and an empty string comes back.
     */
    public String readStream(Map<String, Object> map) {
        ConnectionSession tcpConn = null;
        try {

            // Each value goes through toString(), so a missing "ip" or "port" key throws a
            // NullPointerException before any connection is taken.
            final String ip = map.get("ip").toString();
            final String port = map.get("port").toString();
            //Find active connection or create a new one
            tcpConn = serviceManager.getSendTcpService().getConnection(ip, String.valueOf(port), false, true);
            //Update connection timestamp
            tcpConn.setLastCommandTime(System.currentTimeMillis());
            // The in-use flag is set before reading and cleared again in the finally block, so it
            // is reset on normal return and on the caught I/O or interrupt paths alike.
            tcpConn.setInUse(true);
            Socket tcpSocket = tcpConn.getSocket();
            InputStream instr = tcpSocket.getInputStream();

            StringBuilder wholeDataStr = new StringBuilder();
            String dataString = null;
            byte[] receivedBytes = null;

            // Loop while learn is activated then read learned signal and turn off learn
            while (learnModeOn) {
                // Checking available() first means read() only asks for bytes already buffered, so
                // the loop does not block and can notice learnModeOn turning off.
                if(instr.available() > 0){
                    receivedBytes = new byte[instr.available()];
                    instr.read(receivedBytes);
                    // Decodes with the platform default charset, because no charset is given.
                    dataString= new String(receivedBytes);
                    if (dataString.indexOf("\r") != -1) {
                        dataString = dataString.substring(0, dataString.indexOf("\r"));
                        wholeDataStr.append(dataString);
                        // Requesting false here makes learnIR send the stop command and set
                        // learnModeOn to false, which ends this loop after the sleep; the nested
                        // changeLearnMode then skips reading and returns null.
                        map.put("isLearnModeOn", false);
                        LogManager.logDebug("Received Data whole:" +  wholeDataStr.toString());
                        changeLearnMode(map);
                    } else {
                        wholeDataStr.append(dataString);
                        dataString = null;
                    }
                }
                Thread.sleep(500);
            }
            // Cleared here and again in finally; the second call is harmless.
            tcpConn.setInUse(false);
            return wholeDataStr.toString();

        } catch (IOException | InterruptedException e) {
            // An I/O failure or interrupt discards whatever was gathered and returns an empty
            // string instead of partial data.
            LogManager.logError("Error reading learn data", e);
            return "";
        }
        finally {
            if (tcpConn != null) {
                tcpConn.setInUse(false);
            }
        }
    }

    /**
     * Entry point for learning. Trace: with learnModeOn false and "isLearnModeOn" true, learnIR
     * sends the start command and sets the flag, then readStream blocks until a terminated reply
     * arrives and that text is returned. With "isLearnModeOn" false, the stop command is sent, the
     * flag clears, and the result is null.
     */
    public String changeLearnMode(Map<String, Object> map){
        String gcResult = learnIR(map);
        // Learn error occured than change learn mode
        if(gcResult.indexOf("send gc error") != -1){
            // learnIR set the flag to the requested value before sending, and it only sends when
            // that value differs from the old one, so inverting it here restores the state held
            // before the failed attempt; a retry with the same request then counts as a change
            // again.
            learnModeOn = !learnModeOn;
            return gcResult;
        }
        // Read learned data while learn mode is on
        String result = null;
        // learnModeOn is read after learnIR has updated it, so this branch runs only when learning
        // was just switched on successfully.
        if(learnModeOn){
            result = readStream(map);
        }
        return result;
    }

    //Learn IR Directly from Global Cache
    public String learnIR(Map<String, Object> map){

        // The requested target state; the comparison below is made against the shared flag, not
        // against the unit.
        boolean isLearnModeOn = Utils.getBoolean(map.get("isLearnModeOn"));
        String result = "";
        // Nothing is sent when the requested state matches the current flag, and the method
        // returns an empty string; changeLearnMode then finds no error text and reads only if
        // learning is already on.
        if (!Utils.checkEqualsIgnoreNullAndCase(learnModeOn, isLearnModeOn)) {

            String ip = map.get("ip").toString();
            String port = map.get("port").toString();
            String mode = map.get("mode").toString();
            String ioPort = map.get("ioPort").toString();
            String command = "";
            // The flag changes before the command goes out, so a concurrent readStream loop reacts
            // at once; on a "send gc error" reply changeLearnMode sets it back.
            learnModeOn = isLearnModeOn;

            // Mode "LEARN" toggles get_IRL and stop_IRL for the whole unit; any other mode enables
            // or disables receiveIR on connector 1:<ioPort>, e.g. ioPort 2 gives "send gc <ip>
            // <port> receiveIR,1:2,enabled".
            if(Utils.checkEquals(mode, "LEARN")) {
                if (isLearnModeOn) {
                    command = "send gc " + ip + " " + port + " get_IRL";

                } else {
                    command = "send gc " + ip + " " + port + " stop_IRL";
                }

            }else{
                if(isLearnModeOn){
                    command = "send gc " + ip + " " + port + " receiveIR,1:" + ioPort + ",enabled";
                }else{
                    command = "send gc " + ip + " " + port + " receiveIR,1:" + ioPort + ",disabled";
                }
            }
            result = CommandRouter.getInstance().parseCommand(command).handle();

            //If its not learn mode and the port reports IR008, switch the port mode back and forth to enable receiving
            if (!Utils.checkEquals(mode, "LEARN") && result.contains("ERR IR008") && isLearnModeOn) {
                result = changeModeAndBackAgain(ip, port, ioPort);
            }
            LogManager.logDebug("Result : " + result);
        }
        return result;
    }

    /**
     * Transition back and forth learn mode and input mode in order to initiate learn mode
     */
    public String changeModeAndBackAgain(String ip, String port, String ioPort) {
        // The three commands go in a fixed order (IR mode, RECEIVER mode, enable receive), and the
        // chain stops at the first reply that contains "ERR" or "error", which becomes the result.
        // An exception is logged and the last reply received is returned.
        String result = "";
        try {
            String command = "send gc " + ip + " " + port + " ";
            LogManager.logInfo("Setting mode to IR");
            String irCommand = command + "set_IR,1:" + ioPort + ",IR";
            result = CommandRouter.getInstance().parseCommand(irCommand).handle();
            if(!result.contains("ERR") && !result.contains("error")){
                LogManager.logInfo("Setting mode back to RECEIVER");
                String receiverCommand = command + "set_IR,1:" + ioPort + ",RECEIVER";
                result = CommandRouter.getInstance().parseCommand(receiverCommand).handle();
                if(!result.contains("ERR") && !result.contains("error")) {
                    LogManager.logInfo("Enable learn");
                    String enableLearn = command + "receiveIR,1:" + ioPort + ",enabled";
                    result = CommandRouter.getInstance().parseCommand(enableLearn).handle();
                }
            }
        } catch (Exception e) {
            LogManager.logError("Error : " + e.getMessage());
        }
        return result;
    }


    /**
     * Fetches the body of a GET to the given URL. Any exception is logged and caught inside, so
     * callers get the marker "couldNotConnectGCDB" instead of an exception.
     */
    public String getCloudData(String url) throws HttpException, IOException {

        try {
            HttpClient client = Utils.createHttpClient();

            HttpGet method = new HttpGet(url);

            HttpResponse response = client.execute(method);
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            LogManager.logError("Error geeting cloud data",e);
        }
        return "couldNotConnectGCDB";
    }

    /**
     * Queries each port from 1 to relayCount with a per-model command and builds a map from port
     * key to state, returned as JSON. Each pass starts with a one-second sleep, so relayCount 3
     * takes at least three seconds before any timeout retries.
     */
    public String getRelayState(int relayCount, String ip,String port, String model) throws Exception {

        Map commandResult = new HashMap();
        for (int i = 1; i <= relayCount; i++) {
            Thread.sleep(1000);
            String command = null;
            if (Utils.checkEquals(model, "CC") || Utils.checkEquals(model, "GCRL3A") || Utils.checkEquals(model, "GCHMX3")) {
                command = "send gc " + ip + " " + port + " getstate,1:" + i;
            } else if (Utils.checkEquals(model, "IR") || Utils.checkEquals(model, "GCIR3")) {
                command = "send gc " + ip + " " + port + " get_IR,1:" + i;
            }  else if (Utils.checkEquals(model, "GC12RELAY")) {
                command = "send gc " + ip + " " + port + " getstate,3:" + i;
            } else if (Utils.checkEquals(model, "GC12IR")) {
                // The GC12IR model spreads its ports over two modules: i from 1 to 3 maps to
                // module 4 ports 1 to 3, and i of 4 or more maps to module 5, e.g. i = 5 sends
                // "get_IR,5:2".
                if(i<4)
                    command = "send gc " + ip + " " + port + " get_IR,4:" + i;
                else
                    command = "send gc " + ip + " " + port + " get_IR,5:" + (i-3);
            } else if (Utils.checkEquals(model, "GC06IO")) {
                command = "send gc " + ip + " " + port + " get_IR,2:" + i;
            } else if(isItachFlexModel(model)) {
                // For the three models accepted by isItachFlexModel, the same getdevices command
                // is sent whatever i is; a good reply returns from the loop on its first pass.
                command = "send gc " + ip + " " + port + " getdevices";
            }else if(Utils.checkEquals(model, "iTachFlexEthernetCurrentState1")) {
                command = "send gc " + ip + " " + port + " getstate,1:" + i;
            }else if(Utils.checkEquals(model, "iTachFlexEthernetCurrentState2")) {
                // Offset by two, so i = 1 queries connector 1:3 and i = 2 queries 1:4.
                command = "send gc " + ip + " " + port + " getstate,1:" + (i + 2);
            }
            String result = CommandRouter.getInstance().parseCommand(command).handle();
            LogManager.logDebug(command + " result: " + result);
            // Only the first port gets a retry on an empty reply.
            if(i == 1 && result.isEmpty()) {
                // Retry once when the first response is empty
                result = CommandRouter.getInstance().parseCommand(command).handle();
                LogManager.logDebug("Recall command: " + command + " result: " + result);
            }
            // A "not found" reply ends the whole scan with that error key, discarding states
            // already collected.
            if(result.contains("not found")) {
                return Utils.writeJson("gcWizard.deviceNotFound");
            }
            // A timeout gets one retry after a further one-second pause; if the retry also times
            // out or reports not found, the scan ends with the matching error key.
            if(result.contains("timeout")) {
                Thread.sleep(1000);
                result = CommandRouter.getInstance().parseCommand(command).handle();
                LogManager.logDebug("Recall command: " + command + " result: " + result);
                if(result.contains("timeout")) {
                    return Utils.writeJson("gcWizard.deviceTimeout");
                }else if(result.contains("not found")){
                    return Utils.writeJson("gcWizard.deviceNotFound");
                }
            }
            // An empty reply after any retries adds no entry for that port, so the map can have
            // gaps.
            if(!Utils.checkNullEmpty(result)){
                // The reply holds the literal text \x0D rather than a control character. The two
                // Ethernet models turn it into a real carriage return so the line split below
                // works; all other models simply remove it.
                if(Utils.checkEquals(model, "iTachFlexEthernet") || Utils.checkEquals(model, "iTachFlexEthernetPoE")) {
                    result = result.replace("\\x0D", "\r");
                }else {
                    result = result.replace("\\x0D", "");
                }
                int index = i - 1;
                if(isItachFlexModel(model) && !result.contains("ERR") && !result.contains("error")) {
                    // Flex models return the reply's lines as a JSON array instead of the state
                    // map.
                    return Utils.writeJson(result.split("\r"));
                }else if(!result.contains("ERR") && !result.contains("error")) {
                    // The state is the third comma-separated field, e.g. "state,1:2,1" gives "1".
                    // GCHMX3 and GC06IO store it under the 1-based port number i, and every other
                    // model under i - 1, so port 2 is key "2" or "1" respectively.
                    String[] arr = result.split("\\,");
                    if (Utils.checkEquals(model, "GCHMX3") || Utils.checkEquals(model, "GC06IO")) {
                        commandResult.put(Utils.getString(i), arr[2].trim());
                    }else{
                        commandResult.put(Utils.getString(index), arr[2].trim());
                    }
                }else{
                    // Error replies add an "unavailable" entry only for the two CurrentState
                    // models; for other models that port is left out.
                    if(Utils.checkEquals(model, "iTachFlexEthernetCurrentState1")) {
                        commandResult.put(Utils.getString(index), "unavailable");
                    }
                    if(Utils.checkEquals(model, "iTachFlexEthernetCurrentState2")) {
                        commandResult.put(Utils.getString(index), "unavailable");
                    }
                }
            }
        }

        // Key "0" is unused by GCHMX3's 1-based port keys, so it holds a summary: "1" if any port
        // from 1 to relayCount reads "1", otherwise "0".
        if (Utils.checkEquals(model, "GCHMX3")) {
            commandResult.put("0", "0");
            for (int i = 1; i <= relayCount; i++) {
                if (Utils.checkEquals(commandResult.get(Utils.getString(i)), "1")) {
                    commandResult.put("0", "1");
                    break;
                }
            }
        }

        // For GCHMX3 the state map is nested under "state" and sent together with the input/output
        // signal map, which costs one more device command.
        if (Utils.checkEquals(model, "GCHMX3")) {
            Map gchmx3Result = new HashMap();
            gchmx3Result.put("state",commandResult);
            gchmx3Result.put("signal",getDeviceSignalStatus(ip,port));
            return Utils.writeJson(gchmx3Result);
        }
        return Utils.writeJson(commandResult);
    }

    /**
     * Sends getactive,1 and returns a map with OUT, IN1, IN2 and IN3, or an empty map when the
     * reply has "ERR" or "error".
     */
    public Map<String,String> getDeviceSignalStatus(String ip, String port) throws Exception{
        Map commandResult = new HashMap();
        String command  = "send gc "+  ip + " " + port +" getactive,1";
        LogManager.logDebug("Executing command for signal status " + command);
        String result = CommandRouter.getInstance().parseCommand(command).handle();
        LogManager.logDebug(command + " result: " + result);
        if(!result.contains("ERR") && !result.contains("error")) {
            // Each literal \x0D becomes a comma, so a multi-line reply turns into one comma list
            // and the values are read from positions 4, 7, 9 and 11 of it.
            String[] arr = result.replace("\\x0D", ",").split(",");
            commandResult.put("OUT",arr[4]);
            commandResult.put("IN1",arr[7]);
            commandResult.put("IN2",arr[9]);
            commandResult.put("IN3",arr[11]);
        }
        return commandResult;
    }

    /**
     * Reconfigures relay wiring on connector 1. The existing type is read from the third field of
     * the get_RELAY,1:1 reply and stays null when the reply has fewer than three fields. Every
     * sequence disables the affected ports first, then sets the new types, then sets the start
     * states.
     */
    public String changeRelayType(int typeIndex, String ip, String port, String type) throws Exception {

        Map commandResult = new HashMap();

        String getCmd = "send gc " + ip + " " + port + " " + "get_RELAY,1:1";
        String getResult = CommandRouter.getInstance().parseCommand(getCmd).handle();
        String existingType = null;
        if (getResult != null) {
            String[] resultArr = getResult.split("\\,");
            if (resultArr.length >= 3)
                existingType = resultArr[2].trim();
        }

        String cmd_prefix = "send gc " + ip + " " + port;
        List cmds = new ArrayList();

        // typeIndex 1 configures ports 1 and 2 (DPDT also disables ports 3 and 4); any other value
        // configures ports 3 and 4.
        if (typeIndex == 1) {
            if (Utils.checkEquals(type, "SPST")) {
                cmds.add("set_RELAY,1:1,Disabled");
                cmds.add("set_RELAY,1:2,Disabled");
                cmds.add("set_RELAY,1:1,SPST");
                cmds.add("set_RELAY,1:2,SPST");
                cmds.add("setstate,1:1,0");
                cmds.add("setstate,1:2,0");
            } else if (Utils.checkEquals(type, "SPDT")) {
                cmds.add("set_RELAY,1:1,Disabled");
                cmds.add("set_RELAY,1:2,Disabled");
                cmds.add("set_RELAY,1:1,SPDT");
                cmds.add("setstate,1:1,2");
            } else if (Utils.checkEquals(type, "DPDT")) {
                cmds.add("set_RELAY,1:1,Disabled");
                cmds.add("set_RELAY,1:2,Disabled");
                cmds.add("set_RELAY,1:3,Disabled");
                cmds.add("set_RELAY,1:4,Disabled");
                cmds.add("set_RELAY,1:1,DPDT");
                cmds.add("setstate,1:1,2");
            }
        } else {
            if (Utils.checkEquals(type, "SPST")) {
                // When port 1 currently reports DPDT, all four ports are disabled and ports 1 and
                // 2 are reset to SPST before ports 3 and 4 get the requested type.
                if (Utils.checkEqualsIgnoreNullAndCase(existingType, "DPDT")) {
                    cmds.add("set_RELAY,1:1,Disabled");
                    cmds.add("set_RELAY,1:2,Disabled");
                    cmds.add("set_RELAY,1:3,Disabled");
                    cmds.add("set_RELAY,1:4,Disabled");
                    cmds.add("set_RELAY,1:1,SPST");
                    cmds.add("set_RELAY,1:2,SPST");
                    cmds.add("set_RELAY,1:3,SPST");
                    cmds.add("set_RELAY,1:4,SPST");
                    cmds.add("setstate,1:1,0");
                    cmds.add("setstate,1:2,0");
                    cmds.add("setstate,1:3,0");
                    cmds.add("setstate,1:4,0");
                } else {
                    cmds.add("set_RELAY,1:3,Disabled");
                    cmds.add("set_RELAY,1:4,Disabled");
                    cmds.add("set_RELAY,1:3,SPST");
                    cmds.add("set_RELAY,1:4,SPST");
                    cmds.add("setstate,1:3,0");
                    cmds.add("setstate,1:4,0");
                }
            } else if (Utils.checkEquals(type, "SPDT")) {
                if (Utils.checkEqualsIgnoreNullAndCase(existingType, "DPDT")) {
                    cmds.add("set_RELAY,1:1,Disabled");
                    cmds.add("set_RELAY,1:2,Disabled");
                    cmds.add("set_RELAY,1:3,Disabled");
                    cmds.add("set_RELAY,1:4,Disabled");
                    cmds.add("set_RELAY,1:1,SPST");
                    cmds.add("set_RELAY,1:2,SPST");
                    cmds.add("set_RELAY,1:3,SPDT");
                    cmds.add("setstate,1:1,0");
                    cmds.add("setstate,1:2,0");
                    cmds.add("setstate,1:3,2");
                } else {
                    cmds.add("set_RELAY,1:3,Disabled");
                    cmds.add("set_RELAY,1:4,Disabled");
                    cmds.add("set_RELAY,1:3,SPDT");
                    cmds.add("setstate,1:3,2");
                }
            }
        }


        // Commands go out one by one in list order. Each successful reply writes its third field
        // to key "0", so the returned JSON holds only the last successful value. A type that
        // matches no branch leaves the list empty, and the result is the JSON of an empty map.
        for (String cmd : (List<String>) cmds) {
            String result = CommandRouter.getInstance().parseCommand(cmd_prefix + " " + cmd).handle();
            LogManager.logDebug("Result cmd: " + (cmd_prefix + " " + cmd) + " , Result: " + result);
            if(!Utils.checkNullEmpty(result)) {
                if (!result.contains("ERR") && !result.contains("error")) {
                    String[] arr = result.split("\\,");
                    commandResult.put(Utils.getString(0), arr[2].trim());
                }
            }
        }
        LogManager.logDebug("ChangeRelayType done");
        return Utils.writeJson(commandResult);
    }

    // upload network configuration
    public String updateNetworkConfiguration(Map<String,String> data) {
        String gcIp = data.get("gcIp");
        String mac = data.get("mac");
        String mode = data.get("mode");
        String ip = data.get("ip");
        String subnet = data.get("subnet");
        String gateway = data.get("gateway");

        String url = "http://" + gcIp + "/config.htm";

        try {
            HttpClient client = Utils.createHttpClient();

            HttpPost method = new HttpPost(url);

            List params = new ArrayList();
            params.add(new BasicNameValuePair("MAC", mac));
            params.add(new BasicNameValuePair("IP", ip));
            params.add(new BasicNameValuePair("GATEWAY", gateway));
            params.add(new BasicNameValuePair("MASK", subnet));

            // The DHCP field is only sent in DHCP mode; any other mode leaves it out of the form.
            if (Utils.checkEquals(mode, "DHCP")) {
                params.add(new BasicNameValuePair("DHCP", "on"));
            }
            params.add(new BasicNameValuePair("clksubmit", "Save"));

            method.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = client.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            // The status code is read but not checked, so an error page's body is returned like a
            // success.
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            LogManager.logError("Error geeting cloud data",e);
        }
        return "couldNotConnectGCDB";
    }

    /**
     * Uses the command channel on port 4998 rather than HTTP. Example: mode STATIC sends
     * "set_NET,0:1,STATIC,<ip>,<subnet>,<gateway>", while any other mode sends only the mode name.
     * The reply comes back trimmed.
     */
    public String updateGC10012NetworkConfiguration(Map<String,String> data) throws Exception{
        String gcIp = data.get("gcIp");
        String mac = data.get("mac");
        String mode = data.get("mode");
        String ip = data.get("ip");
        String subnet = data.get("subnet");
        String gateway = data.get("gateway");
        String command  = "send gc "+  gcIp + " 4998 set_NET,0:1,"+ mode ;
        if(Utils.checkEquals(mode,"STATIC")){
            command = command + "," + ip + "," + subnet + "," + gateway;
        }
        String result = CommandRouter.getInstance().parseCommand(command).handle();
        LogManager.logDebug(command + " result : " + result);
        return result.trim();
    }

    /**
     * selectedIo is zero-based: "0" queries sensor 1:1, and all three result maps use the key "0"
     * again. The reply's fields 2, 3 and 4 give the notify port, timer and debounce; a missing or
     * error reply puts 0, 0 and "0" in their place.
     */
    public Map<String,Object> getSensorNotifyValues(String ip,String port,String selectedIo) throws Exception{
        Map resultMap = new HashMap();
        Map portResult = new HashMap();
        Map timerResult = new HashMap();
        Map debounceResult = new HashMap();
        int selectedIoPort = Utils.getInt(selectedIo) + 1;
        String command  = "send gc "+  ip + " " + port +" get_SENSORNOTIFY,1:"+selectedIoPort;
        String result = CommandRouter.getInstance().parseCommand(command).handle();
        LogManager.logDebug(command + " result : " + result);
        if(!Utils.checkNullEmpty(result) && !result.contains("ERR") && !result.contains("error")) {
            String[] arr = result.split("\\,");
            portResult.put(Utils.getString(selectedIoPort - 1), Utils.getIntegerValue(arr[2].trim()));
            timerResult.put(Utils.getString(selectedIoPort - 1), Utils.getIntegerValue(arr[3].trim()));
            // Debounce is the last field, so the trailing literal \x0D is removed before it is
            // stored as a string.
            debounceResult.put(Utils.getString(selectedIoPort - 1), Utils.getString(arr[4].trim().replace("\\x0D","")));
        }else{
            portResult.put(Utils.getString(selectedIoPort - 1),0);
            timerResult.put(Utils.getString(selectedIoPort - 1),0);
            debounceResult.put(Utils.getString(selectedIoPort - 1),"0");
        }
        resultMap.put("notifyPort",portResult);
        resultMap.put("notifyTimer",timerResult);
        resultMap.put("debounce",debounceResult);
        return resultMap;
    }

    /**
     * type chooses the page, "SENSOR_NOTIFY" for ir.htm and "2SL" for serial.htm. Failures are
     * logged and return an empty string instead of a marker.
     */
    public String getConfiguration(String ip,String type) {

        String url = null;
        if(Utils.checkEquals(type, "SENSOR_NOTIFY"))
            url = "http://" + ip + "/ir.htm";
        else if(Utils.checkEquals(type, "2SL"))
            url = "http://" + ip + "/serial.htm";

        try {
            HttpClient client = Utils.createHttpClient();

            HttpPost method = new HttpPost(url);

            List params = new ArrayList();
            // Sends a single form field named data whose value is the text clksubmit=Save; the
            // form encoder escapes the equals sign inside that value.
            params.add(new BasicNameValuePair("data", "clksubmit=Save"));

            method.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = client.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            String responseStr = EntityUtils.toString(response.getEntity());
            LogManager.logDebug("RESPONSE STRING : " + responseStr);
            return responseStr;
        } catch (Exception e) {
            LogManager.logError("Error : ", e);
        }
        return "";

    }

    /**
     * Posts Email and Password form fields to the given URL and returns the body, or
     * "couldNotConnectGCDB" if any exception occurs.
     */
    public String cloudDatabaseLogin(String url) {
        try {
            HttpClient client = Utils.createHttpClient();

            HttpPost method = new HttpPost(url);

            List params = new ArrayList();
            params.add(new BasicNameValuePair("Email", "YOUR_EMAIL"));
            params.add(new BasicNameValuePair("Password", "YOUR_PASSWORD"));

            method.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = client.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            LogManager.logError("Error geeting cloud data",e);
        }
        return "couldNotConnectGCDB";
    }

    /**
     * The model picks the API path. A model starting with "SENSOR" carries the sensor port number,
     * e.g. "SENSOR3" reads /api/host/modules/1/sensors/ports/3/notify. Failures return
     * "couldNotConnectToDevice", which differs from the marker used by the cloud methods.
     */
    public String getNetworkConfiguration(String ip,String model) {
        try {
            String url = null;
            if (isItachFlexModel(model)) {
                url = "http://" + ip + "/api/v1/network";
            } else if (Utils.checkEquals(model, "GCHMX3") || Utils.checkEquals(model, "GC232") || Utils.checkEquals(model, "GCRL3A") || Utils.checkEquals(model, "GCIR3")) {
                url = "http://" + ip + "/api/host/config?expand=2";
            }else if (Utils.checkEquals(model, "flexSerial")) {
                url = "http://" + ip + "/api/host/modules/1/ports/1/config";
            }else if (model.startsWith("SENSOR")) {
                int port = Utils.getInt(model.replace("SENSOR",""));
                url = "http://" + ip + "/api/host/modules/1/sensors/ports/"+port+"/notify";
            }
            HttpClient client = Utils.createHttpClient();

            HttpGet method = new HttpGet(url);

            HttpResponse response = client.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            LogManager.logError("Error geeting cloud data",e);
        }
        return "couldNotConnectToDevice";

    }

    /**
     * Shared PUT helper for the JSON API writes. It sends the body as application/json, logs the
     * status and body, and returns the body or "couldNotConnectGCDB".
     */
    public String putData(String url,String jsonString){
        try {
            HttpClient client = Utils.createHttpClient();

            HttpPut method = new HttpPut(url);
            method.setHeader("Content-Type", "application/json");

            StringEntity entity = new StringEntity(jsonString);
            method.setEntity(entity);

            HttpResponse response = client.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            LogManager.logDebug("Status code : " + statusCode + ", JSON:" + jsonString);
            String responseStr = EntityUtils.toString(response.getEntity());
            LogManager.logDebug("RESPONSE : " + responseStr);
            return responseStr;
        } catch (Exception e) {
            LogManager.logError("Error getting cloud data",e);
        }
        return "couldNotConnectGCDB";
    }

    /**
     * dataStr is a JSON object. "gcIp" picks the unit, and "flexMode" picks between a switch
     * update and a serial port config update.
     */
    public String saveDeviceConfiguration(String dataStr){
        final Map data = Utils.readJson(dataStr, Map.class);
        String url = "http://" + data.get("gcIp") + "/api/host/modules/1/ports/1/config";
        final ObjectMapper mapper = new ObjectMapper();
        final ObjectNode json = mapper.createObjectNode();
        // GCHMX3 returns early: only the switch endpoint is written, with state "2:<outputState>",
        // and the serial fields are skipped.
        if(Utils.checkEquals(data.get("flexMode"), "GCHMX3")){
            url = "http://" + data.get("gcIp") + "/api/host/modules/1/switch";
            json.put("state", "2:"+data.get("outputState"));
            return putData(url, json.toString());
        }
        // Only SERIAL232 sends "gender" and only SERIAL485 sends "duplex"; any other mode sends
        // neither, and the remaining serial fields are added in every case.
        if(Utils.checkEquals(data.get("flexMode"), "SERIAL232"))
            json.put("gender", (String)data.get("gender"));
        else if(Utils.checkEquals(data.get("flexMode"), "SERIAL485"))
            json.put("duplex", (String)data.get("duplex"));
        // baudRate and stopBits are cast to String before being parsed, so they must arrive as
        // JSON strings and are sent on as JSON numbers.
        json.put("baudrate",Utils.getInt( (String)data.get("baudRate")));
        json.put("parity", (String)data.get("parity"));
        json.put("stopbits", Utils.getInt( (String)data.get("stopBits")));
        json.put("flowcontrol", (String)data.get("flowControl"));
        String jsonString = json.toString();

        return putData(url, jsonString);

    }

    /**
     * Two JSON shapes go to two URL families. Models accepted by isItachFlexModel get lower-camel
     * keys with "dhcp" as the text "true" or "false". The GCHMX3/GC232/GCRL3A/GCIR3 group gets
     * either DHCP "Client" with only a hostname, or DHCP "Disabled" with the full static address
     * set.
     */
    public Object updateItachFlexEthernetNetworkConfiguration(Map<String,String> data) {
        String gcIp = data.get("gcIp");
        String mode = data.get("mode");
        String ip = data.get("ip");
        String subnet = data.get("subnet");
        String gateway = data.get("gateway");
        String primaryDNSServer = data.get("primaryDNSServer");
        String secondaryDNSServer = data.get("secondaryDNSServer");
        String netBIOSName = data.get("netBIOSName");
        String model = data.get("model");


        String url = null;
        if(isItachFlexModel(model)) {
            url = "http://" + gcIp + "/api/v1/network";
        }else if(Utils.checkEquals(model, "GCHMX3") || Utils.checkEquals(model, "GC232") || Utils.checkEquals(model, "GCRL3A") || Utils.checkEquals(model, "GCIR3")){
            url = "http://" + gcIp + "/api/host/config/network";
        }
        final ObjectMapper mapper = new ObjectMapper();
        final ObjectNode json = mapper.createObjectNode();

        if(isItachFlexModel(model)) {
            json.put("gateway", gateway);
            json.put("ipAddress", ip);
            json.put("subnetMask", subnet);
            json.put("primaryDNSServer", primaryDNSServer);
            json.put("secondaryDNSServer", secondaryDNSServer);
            json.put("netBIOSName", netBIOSName);
            if (Utils.checkEquals(mode, "DHCP")) {
                json.put("dhcp", "true");
            }else
                json.put("dhcp", "false");
        }else if(Utils.checkEquals(model, "GCHMX3") || Utils.checkEquals(model, "GC232") || Utils.checkEquals(model, "GCRL3A") || Utils.checkEquals(model, "GCIR3")){
            if(Utils.checkEquals(mode, "DHCP")) {
                json.put("DHCP", "Client");
                json.put("hostname", netBIOSName);
            }else{
                json.put("DHCP", "Disabled");
                json.put("IPaddress", ip);
                json.put("gateway", gateway);
                json.put("subnetMask", subnet);
                json.put("DNS1", primaryDNSServer);
                json.put("DNS2", secondaryDNSServer);
                json.put("hostname", netBIOSName);
            }
        }

        String jsonString = json.toString();
        return putData(url, jsonString);
    }

    /**
     * mode chooses both the page and the fields: "2SL" posts serial settings to serial.htm, and
     * "SENSOR_NOTIFY" posts the notify settings for one IO to ir.htm.
     */
    public String updateSerialConnector2SL(Map<String,String> data) {
        String url = null;
        if(Utils.checkEquals(data.get("mode"), "2SL"))
            url = "http://" + data.get("gcIp") + "/serial.htm";
        else if(Utils.checkEquals(data.get("mode"), "SENSOR_NOTIFY"))
            url = "http://" + data.get("gcIp") + "/ir.htm";

        try {
            HttpClient client = Utils.createHttpClient();

            HttpPost method = new HttpPost(url);

            List params = new ArrayList();
            if(Utils.checkEquals(data.get("mode"), "2SL")) {
                params.add(new BasicNameValuePair("MULTIPORT", data.get("multiport")));
                params.add(new BasicNameValuePair("STOPBITS", data.get("stopBits")));
                params.add(new BasicNameValuePair("DATABITS", data.get("dataBits")));
                params.add(new BasicNameValuePair("clksubmit", "Save"));
            } else if(Utils.checkEquals(data.get("mode"), "SENSOR_NOTIFY")) {
                String selectedIO = Utils.getString(data.get("selectedIO"));
                // Field names carry the IO number, e.g. selectedIO "1" sends IR1PORT and IR1TIMER.
                params.add(new BasicNameValuePair("IR"+selectedIO+"PORT", Utils.getString(data.get("notifyPort"))));
                params.add(new BasicNameValuePair("IR"+selectedIO+"TIMER", Utils.getString(data.get("notifyTimer"))));
                params.add(new BasicNameValuePair("clksubmit", "Save"));
            }

            method.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = client.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            LogManager.logError("Error geeting cloud data",e);
        }
        return "couldNotConnectGCDB";
    }

    /**
     * Returns the field itself, so callers share and can change the same map.
     */
    public Map<String, String> getTranslatoriTachUnits() {
        return translatoriTachUnits;
    }

    public void setTranslatoriTachUnits(Map<String, String> translatoriTachUnits) {
        this.translatoriTachUnits = translatoriTachUnits;
    }

    public void setTranslatoriTachUnitObjects(Map<String, Map<String, String>> translatoriTachUnitObjects) {
        this.translatoriTachUnitObjects = translatoriTachUnitObjects;
    }

    public Map<String, Map<String, String>> getTranslatoriTachUnitObjects() {
        return translatoriTachUnitObjects;
    }

    /**
     * True only for the three exact model strings below, so case differs and any other name gives
     * false.
     */
    private boolean isItachFlexModel(String model){
        return (Utils.checkEquals(model, "iTachFlexEthernet") || Utils.checkEquals(model, "iTachFlexWiFi") || Utils.checkEquals(model, "iTachFlexEthernetPoE"));
    }

    /**
     * Resolves <home>/data/globalcache.json and creates the data directory if it is missing; the
     * file itself is created only when a list is first written.
     */
    public File getGcDeviceFile() {

        String devicesJsonStr = null;
        String homeDir = serviceManager.getConfigService().getHomeDir();
        String dataDirPath = homeDir + File.separator + "data";
        File dataDir = new File(dataDirPath);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        devicesJsonStr = dataDirPath + File.separator + "globalcache.json";
        return new File(devicesJsonStr);
    }

    /**
     * Same layout as getGcDeviceFile, but for the listener list in setListener.json.
     */
    public File getListenerDeviceFile() {

        String devicesJsonStr = null;
        String homeDir = serviceManager.getConfigService().getHomeDir();
        String dataDirPath = homeDir + File.separator + "data";
        File dataDir = new File(dataDirPath);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        devicesJsonStr = dataDirPath + File.separator + "setListener.json";
        return new File(devicesJsonStr);
    }

    /**
     * A missing file, an empty file or a read/parse error gives an empty list, and errors are only
     * logged, so callers cannot tell the cases apart.
     */
    public List<GCDevice> getGcDevicesList() {
        final File gcDeviceFile = getGcDeviceFile();
        List<GCDevice> deviceList = new ArrayList<>();
        byte[] data = null;
        String fileData = "";

        try {
            if (gcDeviceFile.exists()) {
                data = Utils.readFile(gcDeviceFile);
                fileData = new String(data, "UTF-8");
                if (!fileData.isEmpty()) {
                    deviceList = objectMapper.readValue(fileData, new TypeReference<List<GCDevice>>(){});
                }
            }
        } catch (Exception ex) {
            LogManager.logError("Error fetching GC devices list" , ex);
        }
        return deviceList;
    }

    /**
     * For each saved device whose MAC has an entry in the given map, copies that entry's ip, port
     * and model onto the device's ip, port and type and saves it. Each save reads and rewrites the
     * whole file, so n matched devices mean n file rewrites.
     */
    public void changeSavedDeviceFile(Map<String,Map<String,String>> translatoriTachUnit) {
        // Works on a shallow copy of the outer map, so later changes to the caller's outer map do
        // not affect this pass.
        Map<String, Map<String,String>> unitsByMac = new HashMap<>(translatoriTachUnit);
        List<GCDevice> deviceList = getGcDevicesList();
        Set<String> macKeyset = new HashSet<>();
        if(!Utils.checkNullEmpty(deviceList)) {
            deviceList.forEach(dev -> macKeyset.add(dev.getMac()));
            for (int i = 0; i < deviceList.size(); i++) {
                if(macKeyset.contains(deviceList.get(i).getMac())) {
                    if(!Utils.checkNullEmpty(unitsByMac)) {
                        Map<String, String> iTachUnit = unitsByMac.get(deviceList.get(i).getMac());
                        if (!Utils.checkNullEmpty(iTachUnit) && !Utils.checkNullEmpty(deviceList)) {
                            deviceList.get(i).setIp(iTachUnit.get("ip"));
                            deviceList.get(i).setPort(iTachUnit.get("port"));
                            deviceList.get(i).setType(iTachUnit.get("model"));
                            saveGcDeviceList(deviceList.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors getGcDevicesList for the listener file, with the same empty-list result on a
     * missing, empty or unreadable file.
     */
    public List<GCDevice> getListenerDevicesList() {
        final File listenerDeviceFile = getListenerDeviceFile();
        List<GCDevice> deviceList = new ArrayList<>();
        byte[] data = null;
        String fileData = "";

        try {
            if (listenerDeviceFile.exists()) {
                data = Utils.readFile(listenerDeviceFile);
                fileData = new String(data, "UTF-8");
                if (!fileData.isEmpty()) {
                    deviceList = objectMapper.readValue(fileData, new TypeReference<List<GCDevice>>(){});
                }
            }
        } catch (Exception ex) {
            LogManager.logError("Error fetching Listener devices list" , ex);
        }
        return deviceList;
    }

    /**
     * Overwrites the file with the whole list as one JSON line. An IOException is logged and not
     * passed on, so callers cannot detect a failed write.
     */
    public void writeDeviceFile(List<GCDevice> devices,File file) {
        try {
            final PrintWriter writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
            writer.println(Utils.writeJson(devices));
            writer.close();
        } catch (IOException e) {
            LogManager.logError("Error in writting devices file",e);
        }
    }

    /**
     * Upsert by MAC: every saved entry with the same MAC is dropped, then the device is added back
     * only if it has an alias or a description. A device with both empty therefore removes its MAC
     * from the file, and a missing alias defaults to the MAC. The list returned is read back from
     * disk.
     */
    public List<GCDevice> saveGcDeviceList(GCDevice device) {
        List<GCDevice> deviceList = new ArrayList<>();
        List<GCDevice> newList = new ArrayList<>();
        final File file = getGcDeviceFile();
        try {
            deviceList = getGcDevicesList();
            for(GCDevice d : deviceList) {
                if (!Utils.checkEquals(d.getMac(), device.getMac())) {
                    newList.add(d);
                }
            }

            if (!Utils.checkNullEmpty(device.getAlias()) || !Utils.checkNullEmpty(device.getDescription())){
                if(Utils.checkNullEmpty(device.getAlias()))
                    device.setAlias(device.getMac());
                newList.add(device);
            }
            writeDeviceFile(newList,file);
        }catch (Exception e) {
            LogManager.logError("Error in add device",e);
        }
        return getGcDevicesList();
    }

    /**
     * Same upsert-by-MAC rules as saveGcDeviceList, applied to the listener file and returning the
     * listener list re-read from disk.
     */
    public List<GCDevice> saveListenerDeviceList(GCDevice device) {
        List<GCDevice> deviceList = new ArrayList<>();
        List<GCDevice> newList = new ArrayList<>();
        final File file = getListenerDeviceFile();
        try {
            deviceList = getListenerDevicesList();
            for(GCDevice d : deviceList) {
                if (!Utils.checkEquals(d.getMac(), device.getMac())) {
                    newList.add(d);
                }
            }

            if (!Utils.checkNullEmpty(device.getAlias()) || !Utils.checkNullEmpty(device.getDescription())){
                if(Utils.checkNullEmpty(device.getAlias()))
                    device.setAlias(device.getMac());
                newList.add(device);
            }
            writeDeviceFile(newList,file);
        }catch (Exception e) {
            LogManager.logError("Error in add device",e);
        }
        return getListenerDevicesList();
    }

    /**
     * Sends set_RELAYSENSOR,1:1 on the fixed port 4998; the reply is only logged, so the caller
     * gets no sign of failure.
     */
    public void setFlexToDefault(String ip) {
        String command = "send gc "+ip+" 4998 set_RELAYSENSOR,1:1";
        String result = CommandRouter.getInstance().parseCommand(command).handle();
        LogManager.logInfo(command + " result : " + result);
    }
}
