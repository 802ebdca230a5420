/*
 * Parses a director send command whose second token selects a channel (serial, ir, cec, api, tcp
 * or gc) and forwards it to the tools service or the TCP send service. executeCommand lowercases
 * the first three tokens and sends api, tcp and gc straight to their senders. For serial, ir and
 * cec it resolves the third token into a device list, then filters and status-checks each device.
 * It then passes the collected MAC addresses to sendCommands. Each sender validates its own token
 * layout first and then checks any reply against an equals or contains operand. The inherited
 * tokens array and command string are shared state: executeCommand rewrites tokens, and the tcp
 * and gc paths overwrite command.
 */
package com.valleto.director.command;

import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.HexUtils;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.domains.Device;
import com.valleto.director.domains.DeviceCommandRequest;
import com.valleto.director.enums.DisplayStatus;
import com.valleto.director.enums.SoipFeedbackMode;
import com.valleto.director.enums.SoipProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * Command that sends serial, IR, CEC, API, TCP and GC commands.
 */
public class SendCommand extends DirectorCommandBase implements CommandConstants {

    /**
     * port, commandString and reply are fields rather than locals because sendTcpCommand reassigns
     * them and then reads them inside a lambda, which may only capture effectively final locals.
     * sendTcpCommand resets them on each call, while sendSerialCommand and sendGCCommand declare
     * locals of the same names that shadow them.
     */
    int port = 0;

    String commandString = "";
    boolean reply = false;


    /**
     * Executes {@link SendCommand}.
     */
    @Override
    public String executeCommand()
        throws ConnectionFailedException, CommandFailedException {

        // The device token is read before the loop below lowercases tokens[2], so name lookups and
        // the later all/all_rx/all_tx check use it as typed.
        String deviceToken= tokens[2];
        // convert the first three tokens to lower case.
        for(int i=0;i<3;i++){
            tokens[i]=tokens[i].toLowerCase();
        }

        // IR codes may arrive split across several tokens and are joined without separators into
        // tokens[3], e.g. 0000 006D 0022 becomes 0000006D0022. The array length is unchanged, so
        // later length checks still see the original token count.
        if(Utils.checkEqualsIgnoreNullAndCase(tokens[1],"ir")){
            String irCode=tokens[3];
            for (int i=4;i<tokens.length;i++){
                irCode=irCode+tokens[i];
            }
            tokens[3]=irCode;
        }

        String property = tokens[1];
        String propertyValue = tokens[3];



        // Only these six channels are accepted; api, tcp and gc return before any device list is
        // built, so sendCommands only receives serial, ir or cec.
        if (!Arrays.asList(new String[] {"serial", "ir", "cec", "api", "tcp", "gc" })
            .contains(property.toLowerCase())) {
            throw new DataException(
                getApiString("invalidProperty", tokens[0], tokens[1]));
        }

        // The api channel works on one device taken with getSoleDevice, and that device is
        // status-checked before the command text is forwarded.
        if (Utils.checkEquals(property, "api")) {
            DeviceList deviceList = getDeviceList(deviceToken,true);
            Device device = deviceList.getSoleDevice();
            checkDeviceStatus(deviceToken,device,null);
            return sendAPICommand(device);
        }

        // tcp and gc address a host and port given in tokens[2] and tokens[3] instead of a device,
        // so they skip device resolution entirely.
        if (Utils.checkEquals(property, "tcp")) {
            return sendTcpCommand();
        }

        if (Utils.checkEquals(property, "gc")) {
            return sendGCCommand();
        }
        // deviceList can be DEVICE/ALL/GROUP/ALL_RX/ALL_TX.
        DeviceList deviceList = getDeviceList(deviceToken,false);

        // A CEC command to a single device needs a live HDMI link: an encoder must report
        // SOURCE_AVAILABLE and a decoder MONITOR_CONNECTED, otherwise cecHDMIDisconnected is
        // raised before anything is sent. Group and all-targets skip this check.
        if(deviceList.getType()==TargetType.DEVICE && Utils.checkEquals(property, "cec")){
            Device device= deviceList.getSoleDevice();
            checkDeviceStatus(deviceToken,device,null);
            if(device.isEncoder() &&! (device.getDisplayStatus()==DisplayStatus.SOURCE_AVAILABLE)){
                throw new DataException(
                    getApiString("cecHDMIDisconnected", tokens[0], tokens[1]));
            }else if (device.isDecoder() &&!(device.getDisplayStatus()==DisplayStatus.MONITOR_CONNECTED)){
                throw new DataException(
                    getApiString("cecHDMIDisconnected", tokens[0], tokens[1]));
            }
        }


        // These flags are copied into the DeviceCommandRequest by each sender; isAll covers ALL,
        // ALL_RX and ALL_TX.
        boolean isAll = Arrays.asList(
            new TargetType[] { TargetType.ALL, TargetType.ALL_RX, TargetType.ALL_TX })
            .contains(deviceList.getType());
        boolean isGroup = Utils.checkEquals(deviceList.getType(), TargetType.GROUP);

        // For serial, only devices in CONTROL feedback mode remain. An empty result goes to
        // checkEmptyDevicesStatus, which throws for every target type except GROUP, so an empty
        // group continues with no MAC addresses.
        List<Device> devices = getFilteredDeviceList(deviceList.getDevices(),property);
        if (devices.isEmpty()) {
            checkEmptyDevicesStatus(deviceToken,property, deviceList.getType());
        }

        List<String> deviceMacList = new ArrayList<String>();

        // Error handling differs by target. For a single device, a failed status check reaches the
        // outer catch and its message becomes the reply. For a group or all-target, a failing
        // device is logged and skipped so the rest still receive the command.
        for (Device device : devices) {
            try {

                if (!isGroup && !isAll) {
                    checkDeviceStatus(deviceToken, device, null);
                } else {
                    try {
                        checkDeviceStatus(deviceToken, device, null);
                    } catch (Exception e) {
                        LogManager.logDebug(e.getMessage());
                        continue;
                    }
                }

                if (Utils.checkEqualsIgnoreNullAndCase(property, "serial") && device
                    .getSoipFeedbackMode() != SoipFeedbackMode.CONTROL) {
                    throw new DataException(
                        getApiString("notSupported", tokens[0], tokens[1]));
                }
                deviceMacList.add(device.getMacAddress());

            } catch (Exception e) {
                // Unless the token is all, all_rx or all_tx, the first failure ends the command,
                // and its message is returned without sending to any device.
                if (!Arrays.asList(new String[] { "all", "all_rx", "all_tx" })
                    .contains(deviceToken)) {
                    return e.getMessage();
                }
            }
        }

        // deviceMacList holds only devices that passed the checks, in list order.
        return sendCommands(deviceMacList, property, propertyValue, isAll, isGroup, deviceList.getType());

    }

    /**
     * Method to check empty devices status
     *
     * @param deviceToken      The device token
     * @param streamType       The stream type
     * @param deviceListType   The device list type
     * @throws DataException   If there is an error in the data
     */
    protected void checkEmptyDevicesStatus(String deviceToken,String streamType,
        TargetType deviceListType) {
        // GROUP targets return silently, so an empty group is not an error. For DEVICE, a serial
        // request to a device that exists by name but was filtered out reports notSupported;
        // otherwise checkDeviceStatus is called with a null device before falling back to
        // noDevices. All ALL-type targets get noDevices directly.
        if (deviceListType != TargetType.GROUP) {
            if (deviceListType == TargetType.DEVICE) {
                if (Utils.checkEqualsIgnoreNullAndCase(streamType, "serial")) {
                    Device device =  getDataService().getDeviceByName(deviceToken);
                    if(!Utils.checkNullEmpty(device)){
                        throw new DataException(
                            getApiString("notSupported", tokens[0], tokens[1]));
                    }
                }
                checkDeviceStatus(deviceToken, null, null);
            }
            throw new DataException(
                getApiString("noDevices", tokens[0], tokens[1]));
        }
    }

    /**
     * Method to filter the device list based on the device feedback mode
     *
     * @param devices     The given list of devices
     * @param property    The stream type
     * @return            The filtered list of devices
     */
    protected List<Device> getFilteredDeviceList(List<Device> devices, String property) {
        // For non-serial properties the input list itself is returned, not a copy, so changing the
        // result also changes the device list's own list.
        List<Device> deviceList = new ArrayList<>();
        if (Utils.checkEqualsIgnoreNullAndCase(property, "serial")) {
            for (Device device : devices) {
                if (device.getSoipFeedbackMode() == SoipFeedbackMode.CONTROL) {
                    deviceList.add(device);
                }
            }
        } else {
            deviceList = devices;
        }
        return deviceList;
    }

    protected String sendCommands(List<String> devices, String property, String propertyValue,
        boolean isAll, boolean isGroup, TargetType listType)
        throws ConnectionFailedException, CommandFailedException {

        // From executeCommand only serial, ir and cec arrive here; any other value raises
        // invalidProperty.
        switch(property.toLowerCase()){
            case "serial":
                return sendSerialCommand(devices,isAll,listType,isGroup);

            case "ir":
                return sendInfraredCommand(devices, isAll,propertyValue,isGroup);

            case "cec":
                return sendCECCommand(devices, isAll,propertyValue,isGroup);

           default:
               throw new DataException(getApiString("invalidProperty", tokens[0], tokens[1]));

        }
    }

    protected String sendSerialCommand(List<String> devices,boolean isAll,TargetType listType, boolean isGroup)
        throws ConnectionFailedException, CommandFailedException {

        // Validation runs first so that token count and quoting are checked before tokens[3] and
        // the keyword tokens are read.
        validateSerialCommand();

        // These locals shadow the fields of the same names. hex is never reassigned in this
        // method, so the request always goes out with ASCII format.
        boolean reply = false;
        boolean isEmptyString=false;
        String commandString=tokens[3];
        String stringToCompare = "";
        boolean isEquals=true;
        boolean hex=false;

        // A non-empty command whose toPureStr form is empty is rejected as invalid hex before any
        // device lookup.
        if(!Utils.checkNullEmpty(commandString)){
            String pureString=HexUtils.toPureStr(commandString);
            if(Utils.checkNullEmpty(pureString)){
                throw new DataException(
                    getApiString("invalidHexData", tokens[0], tokens[1]));
            }
        }

        // Only a single-device target gets reply parsing. For group and all-targets, contains,
        // equals and reply are not read, so reply stays false and stringToCompare stays empty.
        if(listType==TargetType.DEVICE){
            // validate string for contains/equals
            boolean receiveFormatHex=false;
            // receiveFormatHex becomes true if any listed device uses the HEX protocol; for a
            // single-device target that is that device's protocol.
            for(String deviceMac : devices){
                Device device=serviceManager.getDataService().getDeviceByMacAddress(deviceMac);
                if(device.getSoipProtocol()== SoipProtocol.HEX){
                    receiveFormatHex=true;
                }
            }
           // In HEX mode the literal \x markers are stripped, the rest must be hex digits, and it
           // is uppercased, e.g. \x0a\x0d becomes 0A0D.
           if(!Utils.checkNullEmpty(commandString)&&receiveFormatHex){
                String dataStr=commandString.replace("\\x","");
                boolean isHexData=HexUtils.isHexData(dataStr);
                if(!isHexData){
                    throw new DataException(
                        getApiString("invalidHexData", tokens[0], tokens[1]));
                }
                commandString=commandString.replace("\\x","");
                commandString=commandString.toUpperCase();
            }

            // Keywords are matched case-insensitively through the lowercased copy, while the
            // operand is taken from the original list so its case is kept.
            List<String> lowercaseTokenList = Arrays.asList(tokens).stream()
                .map(String::toLowerCase)
                .collect(Collectors.toList());
            List<String> tokenList = Arrays.asList(tokens);

            // Either keyword turns reply on. If both are present, the equals block runs second and
            // wins, so an equality check is made. An empty operand sets isEmptyString, meaning the
            // device is expected to answer with nothing.
            if(lowercaseTokenList.contains("contains")){
                int index = lowercaseTokenList.indexOf("contains");
                stringToCompare=tokenList.get(index+1);
                if(Utils.checkNullEmpty(stringToCompare)){
                    isEmptyString=true;
                }
                isEquals=false;
                reply = true;
            }

            if(lowercaseTokenList.contains("equals")){
                int index = lowercaseTokenList.indexOf("equals");
                stringToCompare=tokenList.get(index+1);
                if(Utils.checkNullEmpty(stringToCompare)){
                    isEmptyString=true;
                }
                isEquals=true;
                reply = true;
            }
            if(lowercaseTokenList.contains("reply")){
                reply=true;
            }

            // The feedback operand gets the same HEX treatment as the command after its space
            // characters are replaced. A bad operand raises invalidHexFeedback rather than
            // invalidHexData.
            if(!Utils.checkNullEmpty(stringToCompare)&&receiveFormatHex){
                stringToCompare = Utils.replaceSpaceChar(stringToCompare);
                String dataStr=Utils.replace(stringToCompare,"\\x","");
                boolean isHexData=HexUtils.isHexData(dataStr);
                if(!isHexData){
                    throw new DataException(
                        getApiString("invalidHexFeedback", tokens[0], tokens[1]));
                }
                stringToCompare=stringToCompare.replace("\\x","");
                stringToCompare=stringToCompare.toUpperCase();
            }

        }else{
            // When all devices share one protocol, the command string is sent unchanged.
            boolean isMixed = checkMixedReceiveMode(devices);
            if(isMixed){
                // devices mix ASCII and HEX, so the command is sent as hex
                commandString = HexUtils.asciiToHex(commandString,false,false);
            }

        }
        LogManager.logDebug("Command String : "+commandString);
        LogManager.logDebug("Feedback string to compare : "+stringToCompare);

        // The tools service's reply string to this request decides the outcome below.
        DeviceCommandRequest serialData= new DeviceCommandRequest();
        serialData.setDevices(devices);
        serialData.setCommand(commandString);
        serialData.setHex(hex);
        serialData.setCommandFormat(hex? "HEX":"ASCII");
        serialData.setApi(true);
        serialData.setFeedback(reply);
        serialData.setAll(isAll);
        serialData.setGroup(isGroup);


        String data = serviceManager.getToolsService().sendSerialCommand(serialData);

        // Results are decided in this order. Without reply, any non-empty data is returned as is.
        // Data starting with error throws, and data merely containing error is returned. With no
        // operand the data is echoed in brackets, or null is returned without reply. An empty
        // operand succeeds only on empty data. Otherwise compareResultData decides success or
        // error.
        if(!reply&&!Utils.checkNullEmpty(data)){
            return data;
        }

        if(!Utils.checkNullEmpty(data)){
            if(data.startsWith("error")){
                throw new DataException(
                    getApiString("error", tokens[0], tokens[1],data));
            }
            if(data.contains("error")){
                return data;
            }

        }

        if(Utils.checkNullEmpty(stringToCompare)&&!isEmptyString){
            if(!reply){
                return null;
            }

            return String.format("%s %s success [%s]",tokens[0],tokens[1],data);

        }else if(isEmptyString){
            if(Utils.checkNullEmpty(data)){
                return String.format("%s %s success",tokens[0],tokens[1],"");
            }
           throw new DataException(
               getApiString("error", tokens[0], tokens[1],data));
        }

        // isEquals is false only when contains was the sole comparison keyword.
        boolean compareResult=serviceManager.getToolsService().compareResultData(data,stringToCompare,isEquals);

        if(compareResult){
            // The format has two placeholders, so the data argument is ignored and the success
            // text never includes it; the same holds for the empty-operand success above.
            return String.format("%s %s success",tokens[0],tokens[1],data);
        }

        throw new DataException(
            getApiString("error", tokens[0], tokens[1],data));
    }

    /**
     * Expected layout: send serial <target> <command> [reply | contains <text> | equals <text>],
     * at most six tokens. Incomplete is reported before invalid because it is thrown first.
     */
    protected void validateSerialCommand(){

        boolean isValid      = true;
        boolean isIncomplete = false;

        // Command accepts 6 parameters in maximum

        // Check whether the command is complete
        if (tokens.length < 4 || (Utils.containsIgnoreCase (Arrays.asList(tokens),"reply")
            && tokens.length < 5)) {

            // Incomplete when the command token is missing, or when reply appears anywhere with
            // fewer than five tokens, e.g. four tokens where the command itself is reply.
            isIncomplete = true;
        }

        // tokens[4] may only be one of the three keywords. contains or equals also need an operand
        // at tokens[5], so five tokens ending in equals are incomplete.
        if(tokens.length>4){

            if (!Utils.checkEqualsIgnoreNullAndCase(tokens[4], "reply") &&
                !Utils.checkEqualsIgnoreNullAndCase(tokens[4], "contains") &&
                !Utils.checkEqualsIgnoreNullAndCase(tokens[4],"equals")) {
                isValid = false;
            }

            if((Utils.checkEqualsIgnoreNullAndCase(tokens[4], "contains") ||
                Utils.checkEqualsIgnoreNullAndCase(tokens[4], "equals")) &&
                tokens.length < 6) {

                isIncomplete = true;

            }
        }

        // The raw command text must hold at least two double quotes at different positions: no
        // quote, or a single one, makes it invalid.
        int lastQuoteIndex = -1;
        int startQuoteIndex=command.indexOf('"');

        lastQuoteIndex=command.lastIndexOf('"');

        if(startQuoteIndex == -1 || lastQuoteIndex == -1 ||
            (!(startQuoteIndex == -1 || lastQuoteIndex == -1) &&
            startQuoteIndex == lastQuoteIndex)){
            isValid = false;
        }


        if (tokens.length>6) {
            isValid = false;
        }


        // Throw the exception if the command is incomplete
        if (isIncomplete) {
            throw new DataException(
                getApiString(
                    "incompleteCommand", String.valueOf(this.getCmdType()).toLowerCase(),
                    tokens[1]));
        }

        // Throw the exception if the command is invalid
        if (!isValid) {
            throw new DataException(
                getApiString(
                    "invalidParameter", String.valueOf(this.getCmdType()).toLowerCase(),
                    tokens[1]));
        }
    }

    /**
     * Method to check if the protocol of given list of devices is a mix of HEX and ASCII
     * @param deviceList    The list of devices
     * @return          Returns true if the device list contains both HEX and ASCII
     */
    protected boolean checkMixedReceiveMode(List<String> deviceList){
        // Each MAC is looked up again in the data service. Protocols other than ASCII and HEX are
        // collected but do not affect the result, and an empty list gives false.
        List<SoipProtocol> modes = new ArrayList<SoipProtocol>();
        for(String deviceMac : deviceList){
            Device device=serviceManager.getDataService().getDeviceByMacAddress(deviceMac);
            modes.add(device.getSoipProtocol());
        }
        if(modes.contains(SoipProtocol.ASCII) && modes.contains(SoipProtocol.HEX)){
            return true;
        }
        return false;
    }

    protected String sendInfraredCommand(List<String> devices, boolean isAll,String propertyValue,boolean isGroup)
        throws ConnectionFailedException, CommandFailedException {

        // result stays null, and null is returned, if tokens has fewer than four entries or the
        // service answers with an empty string.
        String result = null;

        // Command length validation
        if (tokens.length >= 4) {
            // An IR code must begin with 0000, consist of whole four-character words and be at
            // most 2064 characters, i.e. 516 words. For example, 0000006D0022 passes with three
            // words, while 0000006D002 fails the length check.
            if (!propertyValue.startsWith("0000")) {
                throw new DataException(
                    getApiString("sendIrStartError", tokens[0], tokens[1]));
            }
            if (propertyValue.length()%4 != 0 ) {
                throw new DataException(
                    getApiString("sendIrLengthError", tokens[0], tokens[1]));
            }

            int maxLength = 2064;
            // String length Check
            if (propertyValue.length() > maxLength) {
                throw new DataException(
                    getApiString("irMaxLengthExceeded", tokens[0], tokens[1]));
            }
            DeviceCommandRequest commandRequest = new DeviceCommandRequest();
            commandRequest.setDevices(devices);
            commandRequest.setCommand(propertyValue);
            commandRequest.setApi(true);
            commandRequest.setAll(isAll);
            commandRequest.setGroup(isGroup);
            result = serviceManager.getToolsService()
                .sendInfraredCommand(commandRequest);
        }
        // An empty or null service reply is normalised to null.
        return (!(Utils.checkNullEmpty(result))) ? result : null;
    }

    protected String sendCECCommand(List<String> devices, boolean isAll,String propertyValue,boolean isGroup)
        throws ConnectionFailedException, CommandFailedException {

        String result = null;

        // Command length validation
        if (tokens.length >= 4) {
            // CEC data must be an even number of hex characters, i.e. whole bytes. For example,
            // 4004 passes, 404 fails on length and 40G4 on content.
            if (propertyValue.length()%2 != 0) {
                throw new DataException(
                    getApiString("sendcecLengthError", tokens[0], tokens[1]));
            }
            if (!(Utils.isHexData(propertyValue))) {
                throw new DataException(
                    getApiString("invalidHexData", tokens[0], tokens[1]));
            }

            DeviceCommandRequest commandRequest = new DeviceCommandRequest();
            commandRequest.setDevices(devices);
            commandRequest.setCommand(propertyValue);
            commandRequest.setApi(true);
            commandRequest.setAll(isAll);
            commandRequest.setGroup(isGroup);
            result = serviceManager.getToolsService()
                .sendCecCommand(commandRequest);

        }
        return (!(Utils.checkNullEmpty(result))) ? result : null;
    }

    /**
     * The raw command is split on single spaces, and everything after the third word is rejoined
     * with single spaces, so send api dev1 get status forwards get status. With nothing after the
     * target, a null command string is passed.
     */
    protected String sendAPICommand(Device device) throws ConnectionFailedException, CommandFailedException{

        String commandString = null;

        String[] parts=command.split(" ");

        for(int index=3;index<parts.length;index++){
            if(Utils.checkNullEmpty(commandString)){
                commandString=parts[index];
            }else {
                commandString=commandString+" "+parts[index];
            }
        }

        String result = serviceManager.getToolsService().sendAPICommand(device, commandString);

        // A non-empty service reply is wrapped as success [reply]; otherwise null is returned.
        if(!Utils.checkNullEmpty(result)){
            return String.format("%s %s success [%s]",tokens[0],tokens[1],result );
        }
        return null;
    }


    /**
     * Expected layout: send tcp <host> <port> <command> [reply | contains <text> | equals <text>].
     */
    protected String sendTcpCommand() throws CommandFailedException, ConnectionFailedException{

        validateTcpCommand();

        String ip= tokens[2];
        // reply and port are fields, so they are reset here to drop values left by an earlier run
        // on this instance.
        reply = false;

        boolean onlyReply=false;

        port=0;

        try{
            // A non-numeric port raises invalidFormat; no range check is made here.
            port = Integer.parseInt(tokens[3]);
        }catch(NumberFormatException ex){
            throw new DataException(
                getApiString("invalidFormat", tokens[0], tokens[1]));
        }

        commandString = tokens[4];

        // A bracketed command is a control word. Only [disconnect], in any case, is accepted: it
        // closes the connection to the host and port and answers success [disconnected]. Any other
        // bracketed word is invalidParameter, and a failure while disconnecting is logged and
        // rethrown as an error.
        if(commandString.startsWith("[")&&commandString.endsWith("]")){
            if(Utils.checkEqualsIgnoreNullAndCase(commandString,"[disconnect]")) {

                try {
                    serviceManager.getSendTcpService()
                        .disconnectConnection(ip, String.valueOf(port));
                    return String.format("%s %s success [%s]", tokens[0], tokens[1],
                        "disconnected");
                }catch (Exception e){
                    LogManager.logError("Error in disconnecting connection to "+ip+" on port "+port);
                    throw new DataException(
                        getApiString("error", tokens[0], tokens[1],e.getMessage()));
                }

            }else{
                throw new DataException(
                    getApiString("invalidParameter", tokens[0], tokens[1]));
            }
        }

        String stringToCompare = "";


        boolean isEquals=true;

        // Unlike the serial path, keywords are matched case-sensitively here, since tokens past
        // index 2 keep their case. If both are present, equals is processed last and wins.
        List<String> tokenList = Arrays.asList(tokens);
        int index=-1;

        if(tokenList.contains("contains")){
            index = tokenList.indexOf("contains");

            stringToCompare=tokenList.get(index+1);
            isEquals=false;
            reply = true;
        }

        if(tokenList.contains("equals")){
            index=tokenList.indexOf("equals");
            stringToCompare=tokenList.get(index+1);
            isEquals=true;
            reply = true;
        }
        // reply counts only when tokens[5] itself is reply. It sets onlyReply, meaning the answer
        // is returned without comparison, and moves index to that keyword.
        if(tokenList.contains("reply")&&tokens[5].toLowerCase().equals("reply")){
            index=tokenList.indexOf("reply");
            reply=true;
            onlyReply=true;
        }

        // index is the position of the last keyword found, and command is replaced by the tokens
        // before it joined with spaces. For example, send tcp host 23 PING equals PONG becomes
        // send tcp host 23 PING.
        if(index!=-1){
            String trimmedCmd="";
            for(int i=0;i<index;i++){
                if(i==0){
                    trimmedCmd=trimmedCmd+tokenList.get(i);
                }else {
                    trimmedCmd=trimmedCmd+" "+tokenList.get(i);
                }
            }
            command=trimmedCmd;
        }

        // Commands containing \x escapes go through toPureStr, and an empty conversion is rejected
        // as invalid hex.
        if(commandString.contains("\\x")){
            commandString=HexUtils.toPureStr(commandString);
            if(Utils.checkNullEmpty(commandString)){
                throw new DataException(
                    getApiString("invalidHexData", tokens[0], tokens[1]));
            }
        }

        try{
            String data= "";

            // The lambda reads the fields port, commandString and reply when it runs, not when it
            // is created.
            Callable<String> callabletask = () -> serviceManager.getSendTcpService().sendTcpCommand(ip,port,commandString,reply, null);

            // The send runs on the static CommandRouter executor, and get blocks this thread until
            // it finishes.
            Future<String> future = CommandRouter.executor.submit(callabletask);

            // get wraps a failure inside the task in an ExecutionException, which is why the catch
            // prefers the cause's message.
            data = future.get();

            if(!Utils.checkNullEmpty(data)){
                // A reply starting with error becomes an exception carrying the text after its
                // first six characters, which the catch below wraps as an error reply.
                if(data.startsWith("error")){
                    throw new DataException(data.substring(6));
                }
            }
            // Non-printable characters are escaped for display only; the comparisons below use the
            // raw data.
            String resultPrintable = HexUtils.escapeNonPrintable(data);


            // With equals and a non-empty operand, HexUtils.isEquals decides: a mismatch returns
            // error [data], and a match returns plain success because the extra format argument is
            // dropped. Without an operand only an empty reply succeeds; any other reply is thrown
            // and wrapped by the catch.
            if(reply&&isEquals && !onlyReply){

                if(!Utils.checkNullEmpty(stringToCompare)){
                    boolean result=HexUtils.isEquals(data,stringToCompare);
                    if(!result){
                        return String.format("%s %s error [%s]",tokens[0],tokens[1],resultPrintable);
                    }
                    return String.format("%s %s success",tokens[0],tokens[1],resultPrintable);
                }else if(Utils.checkNullEmpty(data)){
                    return String.format("%s %s success [%s]",tokens[0],tokens[1],resultPrintable);
                }else{
                // The catch below formats the error reply.
                throw new DataException(resultPrintable);
                }
            }else if(reply&&!isEquals && !onlyReply){

                // This branch mirrors the equals branch but uses HexUtils.isContains, so an
                // operand found anywhere in the reply succeeds.
                if(!Utils.checkNullEmpty(stringToCompare)){
                    boolean result=HexUtils.isContains(data,stringToCompare);
                    if(!result){
                        return String.format("%s %s error [%s]",tokens[0],tokens[1],resultPrintable);
                    }

                    return String.format("%s %s success",tokens[0],tokens[1],resultPrintable);

                }else if(Utils.checkNullEmpty(data)){

                    return String.format("%s %s success [%s]",tokens[0],tokens[1],resultPrintable);

                }else{
                    throw new DataException(resultPrintable);
                }
            }else if(reply){
                // With reply alone, the printable answer is returned in brackets; without any
                // keyword the method returns null.
                return String.format("%s %s success [%s]",tokens[0],tokens[1],resultPrintable);

            }
            return null;
        }catch (Exception e){
            // exceptions thrown inside the try block carry no cause
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            throw new DataException(
                getApiString("error", tokens[0], tokens[1],message));
        }

    }

    /**
     * Fewer than five tokens means the host, port or command is missing and is rejected at once.
     */
    protected void validateTcpCommand(){

        boolean isValid      = true;
        boolean isIncomplete = false;

        // Command accepts 7 parameters in maximum

        if(tokens.length<5){
            throw new DataException(
                getApiString(
                    "incompleteCommand", String.valueOf(this.getCmdType()).toLowerCase(),
                    tokens[1]));
        }

        // Check whether the command is complete
        if (tokens.length < 5 || (Utils.containsIgnoreCase (Arrays.asList(tokens),"reply")
            && tokens.length < 5)) {

            isIncomplete = true;
        }

        // contains or equals at tokens[5] needs the operand at tokens[6].
        if(tokens.length > 5) {
            if ((Utils.checkEqualsIgnoreNullAndCase(tokens[5], "contains") ||
                Utils.checkEqualsIgnoreNullAndCase(tokens[5], "equals"))) {

                if (tokens.length < 7) {
                    isIncomplete = true;
                }

            }
        }

        // Six tokens are valid only when the last one is reply.
        if(tokens.length==6){
           if(!Utils.checkEqualsIgnoreNull(tokens[5],"reply")){
               isValid = false;
           }
        }


        // Quoting is not required for [disconnect] or for a bare five-token command; otherwise an
        // unquoted command is invalid, and a single lone quote is always invalid. && binds tighter
        // than ||, and the tokens.length != 5 test must stay before tokens[5] so that index is
        // never read on a five-token command.
        if(tokens.length>4){
            if (!Utils.checkEqualsIgnoreNull(tokens[4], "[disconnect]")) {
                int lastQuoteIndex = -1;
                int startQuoteIndex = command.indexOf('"');

                lastQuoteIndex = command.lastIndexOf('"');

                if ((startQuoteIndex == -1 || lastQuoteIndex == -1) && tokens.length != 5
                    && !Utils.checkEqualsIgnoreNull(tokens[5], "[disconnect]") ||
                    (!(startQuoteIndex == -1 || lastQuoteIndex == -1) &&
                        startQuoteIndex == lastQuoteIndex)) {
                    isValid = false;
                }
            }
        }

        // With seven tokens, tokens[5] must be one of COMMAND_OPERATORS, compared ignoring case,
        // and this error is thrown immediately. More than seven tokens is invalid.
        if(tokens.length>6){

            if(!Utils.containsIgnoreCase(Arrays.asList(COMMAND_OPERATORS),tokens[5])){
                throw new DataException(
                    getApiString(
                        "invalidParameter", String.valueOf(this.getCmdType()).toLowerCase(),
                        tokens[1]));
            }
        }

        if (tokens.length>7) {
            isValid = false;
        }

        // Throw the exception if the command is incomplete
        if (isIncomplete) {
            throw new DataException(
                getApiString(
                    "incompleteCommand", String.valueOf(this.getCmdType()).toLowerCase(),
                    tokens[1]));
        }

        // Throw the exception if the command is invalid
        if (!isValid) {
            throw new DataException(
                getApiString(
                    "invalidParameter", String.valueOf(this.getCmdType()).toLowerCase(),
                    tokens[1]));
        }

    }


    /**
     * Expected layout matches tcp: send gc <host> <port> <command> [reply | contains <text> |
     * equals <text>]. The client worker's terminating character is turned off first, and only the
     * catch below turns it back on.
     */
    protected String sendGCCommand(){

        if(!Utils.checkNullEmpty(getClientWorker())) {
            getClientWorker().setAppendTerminatingChar(false);
        }

        validateGCCommand();

        String ip= tokens[2];
        // port and commandString are locals here, shadowing the fields that sendTcpCommand uses.
        int port=0;
        try{
            port = Integer.parseInt(tokens[3]);
        }catch(NumberFormatException ex){
            throw new DataException(
                getApiString("invalidFormat", tokens[0], tokens[1]));
        }

        String stringToCompare = null;
        boolean isEquals=true;
        boolean onlyReply=false;
        boolean isReply=false;

        String commandString = tokens[4];

        // [disconnect] is matched ignoring case and closes the connection to the host and port.
        // Other bracketed words are not special on this path and are sent as data.
        if(Utils.checkEqualsIgnoreNullAndCase(commandString,"[disconnect]")){

            try{
                serviceManager.getSendTcpService().disconnectConnection(ip, String.valueOf(port));
                return String.format("%s %s success [%s]",tokens[0],tokens[1],"disconnected" );
            }catch (Exception e){
                LogManager.logError("Error in disconnecting connection to "+ip+" on port "+port);
                throw new DataException(
                    getApiString("error", tokens[0], tokens[1],e.getMessage()));
            }
        }

        try {
            List<String> tokenList = Arrays.asList(tokens);
            int index=-1;

            // Keywords are checked in the order contains, equals, reply. If reply appears
            // anywhere, even as the operand, it takes over index and sets onlyReply, so no
            // comparison is made.
            if(tokenList.contains("contains")){
                 index = tokenList.indexOf("contains");

                stringToCompare=tokenList.get(index+1);
                isEquals=false;
                isReply = true;
            }

            if(tokenList.contains("equals")){
                index=tokenList.indexOf("equals");
                stringToCompare=tokenList.get(index+1);
                isEquals=true;
                isReply = true;
            }
            if(tokenList.contains("reply")){
                index=tokenList.indexOf("reply");
                isReply=true;
                onlyReply=true;
            }

            if(index!=-1){
                String trimmedCmd="";
                for(int i=0;i<index;i++){
                    if(i==0){
                        trimmedCmd=trimmedCmd+tokenList.get(i);
                    }else {
                        trimmedCmd=trimmedCmd+" "+tokenList.get(i);
                    }
                }
                command=trimmedCmd;
            }

            LogManager.logDebug("Trimmed command: "+command);
            LogManager.logDebug("String to compare: "+stringToCompare);

            // Unlike the tcp path, an empty toPureStr result is not rejected here.
            if(commandString.contains("\\x")){
                commandString = HexUtils.toPureStr(commandString);
            }

            // The service is asked to wait for a reply only when a keyword was given.
            String result = serviceManager.getSendTcpService().sendGCCommand(ip,port,commandString,isReply);
            String resultPrintable = HexUtils.escapeNonPrintable(result);

            // Comparisons apply only when the port token, as typed, is one of TRIGGER_PORTS.
            // Failures are returned as the error api string instead of being thrown, and successes
            // include the reply in brackets.
            if(Arrays.asList(TRIGGER_PORTS).contains(tokens[3])) {

                if (isReply && isEquals && !onlyReply) {
                    if (!Utils.checkNullEmpty(stringToCompare)) {

                        boolean check = HexUtils.isEquals(result, stringToCompare);

                        if (!check) {
                            return getApiString("error", tokens[0], tokens[1], resultPrintable);

                        } else {
                            return String.format("%s %s success [%s]", tokens[0], tokens[1], resultPrintable);
                        }

                    } else if (Utils.checkNullEmpty(result)) {
                        return String.format("%s %s success [%s]", tokens[0], tokens[1], resultPrintable);
                    }else{
                        return getApiString("error", tokens[0], tokens[1],resultPrintable);
                    }

                } else if (isReply && !isEquals && !onlyReply) {
                    if (!Utils.checkNullEmpty(stringToCompare)) {
                        boolean check = HexUtils.isContains(result, stringToCompare);

                        if (!check) {
                            return getApiString("error", tokens[0], tokens[1],resultPrintable);
                        } else {
                            return String.format("%s %s success [%s]", tokens[0], tokens[1], resultPrintable);
                        }
                    } else if (Utils.checkNullEmpty(result)) {
                        return String.format("%s %s success [%s]", tokens[0], tokens[1], resultPrintable);
                    }
                    else {
                        return getApiString("error", tokens[0], tokens[1],resultPrintable);
                    }
                }
            }
               // For ports outside TRIGGER_PORTS the printable reply is always returned. On a
               // trigger port it is returned with reply alone, and null is returned when no
               // keyword was given.
               if(isReply || !Arrays.asList(TRIGGER_PORTS).contains(tokens[3])){
                return resultPrintable;
            }
            return null;

        }catch (Exception e){
            // Every failure inside the try restores the terminating character and is rethrown as
            // an error reply with the exception's message.
            if(!Utils.checkNullEmpty(getClientWorker())) {
                getClientWorker().setAppendTerminatingChar(true);
            }

            throw new DataException(getApiString("error", tokens[0], tokens[1], e.getMessage()));

        }
    }

    /**
     * Fewer than five tokens is rejected at once. contains or equals anywhere, in any case, needs
     * seven tokens. Errors here use invalidFormat where the tcp validator uses invalidParameter.
     */
    private void validateGCCommand(){

        boolean isValid      = true;
        boolean isIncomplete = false;


        // Command accepts 7 parameters in maximum
        if(tokens.length<5){
            throw new DataException(
                getApiString(
                    "incompleteCommand", String.valueOf(this.getCmdType()).toLowerCase(),
                    tokens[1]));
        }

        // Check whether the command is complete
        if (tokens.length < 5 || (Utils.containsIgnoreCase (Arrays.asList(tokens),"reply")
            && tokens.length < 5)) {

            isIncomplete = true;
        }


        if (Utils.containsIgnoreCase (Arrays.asList(tokens),"contains") ||
            Utils.containsIgnoreCase (Arrays.asList(tokens),"equals")){

            if (tokens.length<7) {
                isIncomplete=true;
            }
        }

        // With six tokens, tokens[5] must be reply. If it is also listed in COMMAND_OPERATORS, the
        // port must be a trigger port, otherwise notSupported is thrown at once.
        if(tokens.length==6){
            if(!Utils.checkEqualsIgnoreNull(tokens[5],"reply")){
                isValid = false;
            }
            if (Arrays.asList(COMMAND_OPERATORS).contains(tokens[5])){
                if(!Arrays.asList(TRIGGER_PORTS).contains(tokens[3])){
                    throw new DataException(
                        getApiString(
                            "notSupported", String.valueOf(this.getCmdType()).toLowerCase(),
                            tokens[1]));
                }
            }

        }

        // With seven tokens, tokens[5] must be an operator, matched case-sensitively here, and the
        // port must be a trigger port.
        if(tokens.length>6){

            if(!Arrays.asList(COMMAND_OPERATORS).contains(tokens[5])){

                throw new DataException(
                    getApiString(
                        "invalidFormat", String.valueOf(this.getCmdType()).toLowerCase(),
                        tokens[1]));
            }else if(Arrays.asList(COMMAND_OPERATORS).contains(tokens[5])){

                if(!Arrays.asList(TRIGGER_PORTS).contains(tokens[3])){
                    throw new DataException(
                        getApiString(
                            "notSupported", String.valueOf(this.getCmdType()).toLowerCase(),
                            tokens[1]));
                }
            }
        }

        int lastQuoteIndex = -1;
        int startQuoteIndex=command.indexOf('"');

        lastQuoteIndex=command.lastIndexOf('"');

        // A five-token command passes without quotes, which covers a bare [disconnect]. With more
        // tokens, quotes are needed unless tokens[5] is [disconnect], and a single lone quote is
        // always invalid. The length test guards the read of tokens[5].
        if((startQuoteIndex == -1 || lastQuoteIndex == -1) && tokens.length != 5
            && !Utils.checkEqualsIgnoreNull(tokens[5],"[disconnect]") ||
            (!(startQuoteIndex == -1 || lastQuoteIndex == -1) &&
                startQuoteIndex == lastQuoteIndex)){
            isValid = false;
        }


        if (tokens.length>7) {
            isValid = false;
        }

        // Throw the exception if the command is incomplete
        if (isIncomplete) {
            throw new DataException(
                getApiString(
                    "incompleteCommand", String.valueOf(this.getCmdType()).toLowerCase(),
                    tokens[1]));
        }

        // Throw the exception if the command is invalid
        if (!isValid) {
            throw new DataException(
                getApiString(
                    "invalidFormat", String.valueOf(this.getCmdType()).toLowerCase(),
                    tokens[1]));
        }
    }

    /**
     * Gives an early message for commands shorter than four tokens and null otherwise. One token
     * is incomplete, an unknown channel is unknownCommand, and a known channel with too few
     * tokens, e.g. send serial dev1, is incompleteCommand.
     */
    @Override
    public String validate() {
        if (tokens.length < 4) {
            if (tokens.length == 1) {
                return getApiString("incomplete",String.valueOf(this.getCmdType()).toLowerCase());
            }
            if(!Arrays.asList(new String[]{"serial", "ir", "cec", "api", "tcp", "gc"}).contains(tokens[1].toLowerCase())){
                return getApiString("unknownCommand", String.valueOf(this.getCmdType()).toLowerCase());
            }
            return getApiString("incompleteCommand", String.valueOf(this.getCmdType()).toLowerCase(), tokens[1]);
        }

        return null;
    }

}
