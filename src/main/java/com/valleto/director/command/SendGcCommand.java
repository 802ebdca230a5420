/*
 * Sends a raw text command over a pooled TCP connection to the host and port given in the console
 * command, then turns the reply into a console response. handle checks the tokens, deals with the
 * "[disconnect]" case and reads the reply, equals and contains options, then calls sendAndReceive.
 * sendAndReceive drains stale input, writes the text and polls the socket for a reply, retrying
 * once after empty, rejected or failed exchanges. On port 4998, isResponseValid judges the reply
 * against the sent text, while on 4999 and 5000 the caller's match option decides. commandText,
 * response and the match flags are fields shared by handle and the recursive sendAndReceive calls.
 */
package com.valleto.director.command;

import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.HexUtils;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.ConnectionSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.text.StringTokenizer;
import org.apache.commons.text.matcher.StringMatcherFactory;

public class SendGcCommand extends DirectorCommandBase implements CommandHandler {

    /**
     * The text actually written to the socket. It may be rewritten by HexUtils.toPureStr and have
     * a carriage return appended, and isResponseValid compares replies against this rewritten
     * value.
     */
    private String commandText = null;
    /**
     * The latest reply text. Each retry overwrites it, and sendAndReceive returns it on the paths
     * that fall through to its end.
     */
    private String response;
    /**
     * Set when reply, contains or equals appears. On ports 4999 and 5000 it makes sendAndReceive
     * wait for a reply instead of returning straight after writing.
     */
    private boolean hasMatchOption = false;
    /**
     * Set only by "contains". It lets the read loop stop as soon as the collected reply holds the
     * compare string.
     */
    private boolean containsMode = false;
    private String[] matchKeywords = { "reply", "contains", "equals" };
    private String[] noReplyPorts = { "4999", "5000" };

    @Override
    public String handle() throws DataException {
        try {
            // The base flow runs first (parse, this class's validate, the base executeCommand) and
            // its reply is discarded. Tokens are then parsed again here.
            super.handle();
            if (!serviceManager.getLicenseService().isGlobalCacheEnabled())
                return "not supported";

            tokens = parseCommand(command);

            String validateStr = validate();
            if (!Utils.checkNullEmpty(validateStr))
                return validateStr;

            // Expected layout: tokens[0] and tokens[1] are the command words, then host, port,
            // command text, an optional keyword and its compare string. For example, send gc host
            // 4999 "PING" equals "OK" gives seven tokens.
            String ip = tokens[2];
            int port = 0;
            try {
                port = Integer.parseInt(tokens[3]);
            } catch (NumberFormatException ex) {
                throw new DataException("invalid format");
            }

            // Only ports 4998, 4999 and 5000 are accepted; anything else ends as an "invalid"
            // error reply.
            if (port == 4998 || port == 4999 || port == 5000) {
            } else {
                throw new DataException("invalid");
            }

            String stringToCompare = null;
            boolean isEquals = true;
            boolean onlyReply = false;

            commandText = tokens[4];

            if (!Utils.checkEqualsIgnoreNullAndCase(commandText, "[disconnect]")) {

                List<String> tokenList = Arrays.asList(tokens);
                int index = -1;

                // The keyword checks run in the order contains, equals, reply, so the last keyword
                // found sets index. If both contains and equals appear, isEquals ends true while
                // containsMode stays set.
                if (tokenList.contains("contains")) {
                    index = tokenList.indexOf("contains");
                    stringToCompare = tokenList.get(index + 1);
                    isEquals = false;
                    hasMatchOption = true;
                    containsMode = true;
                }

                if (tokenList.contains("equals")) {
                    index = tokenList.indexOf("equals");
                    stringToCompare = tokenList.get(index + 1);
                    isEquals = true;
                    hasMatchOption = true;
                }

                if (tokenList.contains("reply")) {
                    index = tokenList.indexOf("reply");
                    hasMatchOption = true; 
                    onlyReply = true;
                }

                // Rebuilds command from the tokens before the keyword. With the seven-token
                // example above, index is 5 and command becomes "send gc host 4999 PING".
                if (index != -1) {
                    String trimmedCmd = "";
                    for (int i = 0; i < index; i++) {
                        if (i == 0)
                            trimmedCmd += tokenList.get(i);
                        else
                            trimmedCmd += " " + tokenList.get(i);
                    }
                    command = trimmedCmd;
                }

                // Text holding a literal \x sequence is passed through HexUtils.toPureStr before
                // sending.
                if (commandText.contains("\\x"))
                    commandText = HexUtils.toPureStr(commandText);

                String result = sendAndReceive(ip, port, null, true, containsMode, stringToCompare);

                // The printable form is what goes into replies and error messages, while the
                // comparisons use the raw result.
                String resultPrintable = HexUtils.escapeNonPrintable(result);

                if (Arrays.asList(noReplyPorts).contains(tokens[3])) {

                    // Equals mode with a compare string needs HexUtils.isEquals to hold. Without a
                    // compare string, success means the device sent nothing back. A mismatch
                    // throws, and the catch at the end turns it into an error reply.
                    if (hasMatchOption && isEquals && !onlyReply) {
                        if (!Utils.checkNullEmpty(stringToCompare)) {

                            if (!HexUtils.isEquals(result, stringToCompare))
                                throw new DataException(resultPrintable);
                            else
                                return String.format("%s %s success", tokens[0], tokens[1], resultPrintable);
                        } else {
                            if (Utils.checkNullEmpty(result))
                                return String.format("%s %s success [%s]", tokens[0], tokens[1], resultPrintable);
                            else
                                return String.format("%s %s error [%s]", tokens[0], tokens[1], resultPrintable);
                        }
                    } else if (hasMatchOption && !isEquals && !onlyReply) {
                        if (!Utils.checkNullEmpty(stringToCompare)) {
                            if (!HexUtils.isContains(result, stringToCompare)) {
                                throw new DataException(resultPrintable);

                            } else {
                                return String.format("%s %s success", tokens[0], tokens[1], resultPrintable);
                            }
                        } else {
                            if (Utils.checkNullEmpty(result))
                                return String.format("%s %s success [%s]", tokens[0], tokens[1], resultPrintable);
                            else
                                return String.format("%s %s error [%s]", tokens[0], tokens[1], resultPrintable);
                        }
                    }
                }

                // On ports 4999 and 5000 without any option, sendAndReceive did not read, so
                // success is reported at once.
                if (!hasMatchOption && Arrays.asList(noReplyPorts).contains(tokens[3])) {
                    return String.format("%s %s success", tokens[0], tokens[1]);
                }

                return resultPrintable;
            } else {
                try {

                    // Closes the pooled connection for this host and port instead of sending. An
                    // IOException here becomes an error reply.
                    serviceManager.getSendTcpService().disconnectConnection(ip, String.valueOf(port));

                } catch (IOException e) {
                    LogManager.logError("Error in disconnecting connection to " + ip + " on port" + port);
                    throw new DataException(e.getMessage());
                }

                return String.format("%s %s success [%s]\r", tokens[0], tokens[1], "disconnected");
            }
        } catch (DataException ex) {
            // Every DataException raised above, including those from sendAndReceive, becomes
            // "<word> <word> error [message]".
            return String.format("%s %s error [%s]", tokens[0], tokens[1], ex.getMessage());
        }
    }

    /**
     * Replaces a typed escape terminator at the end with the real control characters. For example,
     * text ending in backslash-r-backslash-n loses those four characters and gains CR LF.
     */
    private String normalizeTerminator(String commandData) {

        // Order matters: "\\r\\n" must be tried before "\\n", which it also ends with. The
        // equalsIgnoreCase checks below let the lowercase \x forms reuse the uppercase branches.
        String[] terminators = new String[] { "\\r\\n", "\\r", "\\n", "\\x0D\\x0A", "\\x0D", "\\x0A", "\\x0d\\x0a",
                "\\x0d", "\\x0a" };

        if (!Utils.checkNullEmpty(commandData)) {
            String breakStr = null;
            for (String str : terminators) {
                if (commandData.endsWith(str)) {
                    commandData = commandData.substring(0, commandData.length() - str.length());
                    breakStr = str;
                    break;
                }
            }

            if (breakStr != null) {
                if (breakStr.equals("\\r\\n")) {
                    commandData += "\r\n";
                    return commandData;
                } else if (breakStr.equalsIgnoreCase("\\r")) {
                    commandData += "\r";
                    return commandData;
                } else if (breakStr.equalsIgnoreCase("\\n")) {
                    commandData += "\n";
                    return commandData;
                } else if (breakStr.equalsIgnoreCase("\\x0D\\x0A")) {
                    commandData += "\r\n";
                    return commandData;
                } else if (breakStr.equalsIgnoreCase("\\x0D")) {
                    commandData += "\r";
                    return commandData;
                } else if (breakStr.equalsIgnoreCase("\\x0A")) {
                    commandData += "\n";
                    return commandData;
                }
            }
        }
        return commandData;
    }

    private ConnectionSession getConnection(String ip, int port, boolean renew)
            throws NumberFormatException, IOException {
        ConnectionSession tcpConn = null;
        // On port 4998, get_IRL or receiveIR text asks the service for a connection with the renew
        // flag and an extra true argument. Every other case uses the plain lookup.
        if (port == 4998 && (commandText.equalsIgnoreCase("get_IRL") || commandText.indexOf("receiveIR") != -1)) {
            tcpConn = serviceManager.getSendTcpService().getConnection(ip, String.valueOf(port), renew, true);
        } else {
            tcpConn = serviceManager.getSendTcpService().getConnection(ip, String.valueOf(port));
        }

        return tcpConn;
    }

    private String sendAndReceive(String ip, int port, ConnectionSession tcpConnVar, boolean resend, boolean contains,
            String containsStr) {
        ConnectionSession tcpConn = null;
        try {

            // get connection
            if (tcpConn == null) {
                tcpConn = getConnection(ip, port, false);
            } else {
                tcpConn = tcpConnVar;
            }
            // Stamped and marked busy before use. The finally block clears the busy flag and the
            // new-connection mark.
            tcpConn.setLastCommandTime(System.currentTimeMillis());
            tcpConn.setInUse(true);
            Socket tcpSocket = tcpConn.getSocket();
            InputStream instr = tcpSocket.getInputStream();
            
            // A fresh connection gets 100 ms before draining, so bytes the device sends on connect
            // are discarded rather than taken as the reply.
            if(tcpConn.isNewConnection())
                Thread.sleep(100);
            // Drains stale bytes left from earlier exchanges, so they are not read as this
            // command's reply.
            while (instr.available() > 0) {
                byte[] excessData = new byte[instr.available()];
                instr.read(excessData);
                LogManager.logDebug("Excess data read:" + new String(excessData));
            }

            OutputStream outstr = tcpSocket.getOutputStream();

            // A carriage return is appended only on the first send (resend true). Retries pass
            // false because commandText is a field that already carries it.
            if (port != 4999 && port != 5000 && resend) {
                commandText = commandText + "\r";  
            }

            outstr.write(commandText.getBytes(StandardCharsets.ISO_8859_1), 0,
                    commandText.getBytes(StandardCharsets.ISO_8859_1).length);

            outstr.flush();

            LogManager
                    .logInfo("Sending tcp command " + commandText + " to " + ip + " on port" + port + " via GlobalCache");

            // On ports 4999 and 5000 without a match option, no reply is awaited and null is
            // returned.
            if (!hasMatchOption && Arrays.asList(noReplyPorts).contains(tokens[3])) {
                return null;
            }

            // gc_command_timeout bounds the wait for the first byte. gc_command_timeout_gap, with
            // 500 as the default passed to Utils.getInt, is the silence that ends the reply.
            int gcTimeout = serviceManager.getConfigService().getIntValue("gc_command_timeout");
            int timeoutGap = Utils.getInt(serviceManager.getConfigService().getStringValue("gc_command_timeout_gap"), 500);
            ByteArrayOutputStream resultBuff = new ByteArrayOutputStream();
            
            // wait for the first bytes, then keep reading until the device stays silent for timeoutGap
            long startTime = System.currentTimeMillis();
            int lenCurr = 0;
            // Polls every 10 ms until bytes appear or gc_command_timeout elapses. If nothing
            // arrives, response keeps its previous value.
            while (System.currentTimeMillis() - startTime <= gcTimeout) {

                lenCurr = instr.available();
                if (lenCurr > 0) {
                    break;
                }
                Thread.sleep(10);
            }
            if (lenCurr > 0) {

                startTime = System.currentTimeMillis();
                // Each chunk resets the gap timer, so a gap of 500 with chunks at 0 ms and 300 ms
                // ends reading about 800 ms after the start.
                while (System.currentTimeMillis() - startTime <= timeoutGap) {

                    lenCurr = instr.available();
                    if (lenCurr > 0) {
                        startTime = System.currentTimeMillis();
                        byte[] buff = new byte[lenCurr];
                        instr.read(buff);
                        resultBuff.write(buff);
                        response = new String(resultBuff.toByteArray(),StandardCharsets.ISO_8859_1);
                        
                        // In contains mode, reading stops as soon as the collected text holds the
                        // compare string, without waiting out the gap.
                        if(containsMode && response.indexOf(containsStr) != -1)
                        break;
                    } else {
                        Thread.sleep(10);
                    }
                }
            }

            LogManager.logInfo("Global Cache command response:" + response + "end;");
            tcpConn.setInUse(false);

            if (port == 4998) {

                // An empty reply on 4998 drops the pooled connection and resends once on a new
                // one, except for stopir and set_NET text, which count as success. A second empty
                // reply raises a timeout error.
                if (Utils.checkNullEmpty(response)) {

                    if (commandText.indexOf("stopir") == -1 && commandText.indexOf("set_NET") == -1) {

                        serviceManager.getSendTcpService().removeConnection(ip, String.valueOf(port));

                        if (resend) {
                            response = sendAndReceive(ip, port, null, false, contains, containsStr);

                            if (response.isEmpty())
                                throw new DataException("device '" + ip + "' timeout");

                            boolean reVerify = isResponseValid(commandText, response);

                            if (reVerify)
                                return response;
                            else
                                return String.format("%s %s error [%s]", tokens[0], tokens[1], response);

                        } else {
                            throw new DataException("device '" + ip + "' timeout");
                        }
                    } else {
                        return String.format("%s %s success\r", tokens[0], tokens[1]);
                    }

                } else {
                    // A non-empty reply that isResponseValid rejects is resent once on the same
                    // connection. A reply that fails again is wrapped as an error reply.
                    boolean verified = isResponseValid(commandText, response);
                    if (verified) {
                        return response;
                    } else {
                        if (resend) {
                            response = sendAndReceive(ip, port, tcpConn, false, contains, containsStr);
                            boolean reVerify = isResponseValid(commandText, response);

                            if (reVerify) {
                                return response;
                            } else {
                                return String.format("%s %s error [%s]", tokens[0], tokens[1], response.trim());
                            }
                        }
                    }
                }
            }

            // On port 4999 an empty reply becomes null, which handle's equals check treats as
            // empty.
            if (port == 4999 && (response == null || response.length() == 0)) {
                return null;
            }
        } catch (SocketTimeoutException ex) {
            LogManager.logDebug(
                    "Socket Timeout Excpetion, removing old connection and creating new one and resending the command");
            // After a socket timeout, the pooled entry is dropped. Only a connection that was
            // reused (not new) gets one renewed retry; otherwise the host is reported as not
            // found.
            serviceManager.getSendTcpService().removeConnection(ip, String.valueOf(port));
            if (tcpConn != null && !tcpConn.isNewConnection()) {
                try {
                    tcpConn = getConnection(ip, port, true);
                    response = sendAndReceive(ip, port, tcpConn, false, contains, containsStr);
                } catch (IOException e) {
                    LogManager.logError("Error executing TCP command " + commandText, e);
                    throw new DataException("device '" + ip + "' not found");
                }
            } else {
                throw new DataException("device '" + ip + "' not found");
            }
        } catch (IOException ex) {
            LogManager.logDebug("I/O Excpetion, removing old connection and creating new one and resending the command");
            // The failing connection is removed first, so the retry below gets a renewed one.
            serviceManager.getSendTcpService().removeConnection(ip, String.valueOf(port));
            // Only the first send is retried; a failing retry gives up instead of retrying again.
            if (!resend)
                throw new DataException("device '" + ip + "' not found");

            try {
                tcpConn = getConnection(ip, port, true);
                response = sendAndReceive(ip, port, tcpConn, false, contains, containsStr);
            } catch (IOException e) {
                LogManager.logError("Error executing TCP command " + commandText, e);
                throw new DataException("device '" + ip + "' not found");
            }

        } catch (InterruptedException ex) {
            // An interrupted sleep ends the command with the same not-found error.
            LogManager.logError("InterruptedException ", ex);

            throw new DataException("device '" + ip + "' not found");
        } finally {
            // Clears the new-connection mark, so the next use skips the 100 ms wait, and releases
            // the busy flag.
            if (tcpConn != null) {
                if (tcpConn.isInUse()) {
                    tcpConn.setNewConnection(false);
                    tcpConn.setInUse(false);
                }
            }
        }
        return response;
    }

    private boolean isResponseValid(String dataStr, String resultStr) {
        // Any text containing "get", in any case, is accepted without checking the reply. The
        // "get_" test is covered by the first one.
        if (Utils.indexOfIgnoreCase(dataStr, "get") == -1 && Utils.indexOfIgnoreCase(dataStr, "get_") == -1) {
            if (Utils.indexOfIgnoreCase(dataStr, "set_") != -1) {
                // For LED lighting, the third comma field of the command must equal the fourth
                // field of the reply. For example, set_LED_LIGHTING,a,b matches a reply w,x,y,b.
                if (Utils.indexOfIgnoreCase(dataStr, "set_LED_LIGHTING") != -1) {
                    String[] datastring = dataStr.split(",");
                    String[] resultString = resultStr.split(",");
                    // A reply with fewer fields, such as an error, does not confirm the command.
                    if (datastring.length > 2 && resultString.length > 3
                            && Utils.checkEqualsIgnoreNullAndCase(datastring[2].trim(), resultString[3].trim())) {
                        return true;
                    }
                    return false;
                }
                // Drops the first four characters, assumed to be "set_". For example, set_X,1
                // expects X,1 to equal, or appear in, the reply.
                String expectedResult = dataStr.substring(4);
                // For sensor notify text with 1s, the reply's 1000ms or 1000000us is rewritten to
                // 1s before comparing. Any four-field sensor notify command is accepted outright.
                if (Utils.indexOfIgnoreCase(dataStr, "SENSORNOTIFY") != -1) {
                    if (Utils.indexOfIgnoreCase(dataStr, "1s") != -1) {
                        if (Utils.indexOfIgnoreCase(resultStr, "1000ms") != -1) {
                            resultStr = resultStr.replace("1000ms", "1s");
                        } else if (Utils.indexOfIgnoreCase(resultStr, "1000000us") != -1) {
                            resultStr = resultStr.replace("1000000us", "1s");
                        }
                    }
                    String[] datastring = dataStr.split(",");
                    if (datastring.length == 4) {
                        return true;
                    }
                }
                if (Utils.checkEqualsIgnoreNullAndCase(expectedResult, resultStr)
                        || resultStr.indexOf(expectedResult) != -1) {
                    return true;
                }
                return false;
            } else if (Utils.indexOfIgnoreCase(dataStr, "set") != -1) {
                // Text with "set" but no underscore drops three characters before the same
                // equal-or-contained check.
                String expectedResult = dataStr.substring(3);
                if (Utils.checkEqualsIgnoreNullAndCase(expectedResult, resultStr)
                        || resultStr.indexOf(expectedResult) != -1) {
                    return true;
                }
                return false;
            } else if (Utils.indexOfIgnoreCase(dataStr, "stop_irl") != -1) {
                // stop_irl needs this exact reply, compared ignoring case, including its carriage
                // return.
                String expectedResult = "IR Learner Disabled\r";
                if (Utils.checkEqualsIgnoreNullAndCase(expectedResult, resultStr)) {
                    return true;
                }
                return false;
            } else if (Utils.indexOfIgnoreCase(dataStr, "receiveir") != -1
                    || Utils.indexOfIgnoreCase(dataStr, "cec") != -1
                    || Utils.indexOfIgnoreCase(dataStr, "stopir") != -1) {
                // The reply must equal or contain the trimmed command. For CEC, a reply containing
                // !ACK or NACK is still rejected.
                String expectedResult = dataStr.trim();
                if (Utils.checkEqualsIgnoreNullAndCase(expectedResult, resultStr)
                        || resultStr.indexOf(expectedResult) != -1) {
                    if (Utils.indexOfIgnoreCase(dataStr, "cec") != -1) {
                        if (resultStr.indexOf("!ACK") != -1 || resultStr.indexOf("NACK") != -1)
                            return false;
                    }
                    return true;
                }
                return false;
            } else if (Utils.indexOfIgnoreCase(dataStr, "sendir") != -1) {
                String expectedResult = null;
                // The expected completion keeps the command up to the first comma at or after
                // index 11, with sendir renamed. For example, sendir,1:1,5,38000 gives
                // completeir,1:1,5 plus CR.
                if (dataStr.length() < 11 || dataStr.indexOf(',', 11) == -1) {
                    expectedResult = dataStr.replace("sendir", "completeir") + "\r";
                } else {
                    expectedResult = dataStr
                            .substring(0, dataStr.indexOf(',', 11))
                            .replace("sendir", "completeir") + "\r";
                }
                if (Utils.checkEqualsIgnoreNullAndCase(expectedResult, resultStr)
                        || resultStr.indexOf(expectedResult) != -1) {
                    return true;
                }
                return false;
            }

            // Commands matching none of the known prefixes are accepted.
            return true;
        }
        return true;
    }

    @Override
    public String validate() {
        String validStr = null;
        boolean isValid = true;
        boolean isIncomplete = false;

        // Fewer than five tokens cannot hold host, port and text.
        if (tokens.length < 5)
            return "send gc error[incomplete]";

        if (tokens.length < 5 || (Utils.containsIgnoreCase(Arrays.asList(tokens), "reply") && tokens.length < 5))
            isIncomplete = true;

        // contains and equals need their compare string, so at least seven tokens are required.
        if (Utils.containsIgnoreCase(Arrays.asList(tokens), "contains")
                || Utils.containsIgnoreCase(Arrays.asList(tokens), "equals")) {
            if (tokens.length < 7)
                isIncomplete = true;
        }

        // With exactly six tokens, the sixth must be "reply".
        if (tokens.length == 6 && !Utils.checkEqualsIgnoreNull(tokens[5], "reply"))
            isValid = false;

        // Match keywords are allowed only on ports 4999 and 5000; elsewhere the reply is "not
        // supported".
        if (tokens.length == 6 && Arrays.asList(matchKeywords).contains(tokens[5])
                && !Arrays.asList(noReplyPorts).contains(tokens[3])) {
            return "send gc error [not supported]";
        }

        // With more than six tokens, the sixth token must be one of the match keywords.
        if (tokens.length > 6) {

            if (!Arrays.asList(matchKeywords).contains(tokens[5]))
                return "send gc error [invalid format]";

            if (Arrays.asList(matchKeywords).contains(tokens[5])
                    && !Arrays.asList(noReplyPorts).contains(tokens[3])) {
                return "send gc error [not supported]";
            }
        }

        int lastQuoteIndex = -1;
        var startQuoteIndex = command.indexOf('"');
        lastQuoteIndex = command.lastIndexOf('"');

        // Beyond five tokens, unless tokens[5] is "[disconnect]", the raw command must contain
        // quotes. A single quote character on its own is always invalid.
        if (((startQuoteIndex == -1 || lastQuoteIndex == -1) && tokens.length != 5
                && !Utils.checkEqualsIgnoreNull(tokens[5], "[disconnect]"))
                || (startQuoteIndex != -1 && lastQuoteIndex != -1 && startQuoteIndex == lastQuoteIndex)) {
            isValid = false;
        }

        // Seven tokens is the most allowed.
        if (tokens.length > 7) {
            isValid = false;
        }

        // An incomplete command is reported in preference to an invalid format; null means the
        // tokens passed.
        if (isIncomplete)
            validStr = "send gc error [incomplete]";
        else if (!isValid)
            validStr = "send gc error [invalid format]";

        return validStr;
    }

    @Override
    public String[] parseCommand(String cmd) {
        // Same splitting as the base class, but with the commons-text tokenizer: quoted text is
        // one token and empty tokens are kept.
        StringTokenizer strToken = new StringTokenizer(cmd, StringMatcherFactory.INSTANCE.spaceMatcher(),
                StringMatcherFactory.INSTANCE.quoteMatcher());
        strToken.setIgnoreEmptyTokens(false);
        return strToken.getTokenArray();
    }

}
