/*
 * Keeps one reusable TCP session per ip:port and sends raw commands over these sessions; it also
 * keeps a JSON file of saved TCP device entries. getConnection chooses between reusing, replacing
 * or opening a session. openConnection registers each new session in the shared map, and
 * removeConnection closes and unregisters one. sendTcpCommand and sendGCCommand mark a session in
 * use, drain stale input, write the command, poll for a reply and release the session in finally.
 * closeUnusedTcpConnections later closes idle sessions that are neither in use nor kept alive. The
 * device list is read from sendTcp.json under the home data directory and rewritten to it whole.
 */
package com.valleto.director.services;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.api.ConnectionSession;
import com.valleto.director.domains.TcpDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TcpCommandService extends DirectorServiceBase {
	
	/**
	 * Sessions are keyed by "ip:port", at most one per key; openConnection overwrites the entry
	 * for its key, so a session replaced there can no longer be reached through the map.
	 */
	private Map<String, ConnectionSession> connectionMap = Collections.synchronizedMap(new HashMap<String,ConnectionSession>());
	/**
	 * Ports on which sendGCCommand may return right after writing when the caller asks for no
	 * reply; they are matched as strings against String.valueOf(port).
	 */
	private String[] noReplyPorts = {"4999","5000"};
	/**
	 * Jackson mapper shared by both device-file readers in this class.
	 */
	final ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * Reuses or opens a session without forcing renewal and without keeping it alive.
	 */
	public ConnectionSession getConnection(String ip, String port) throws NumberFormatException, IOException  {
		return getConnection(ip, port, false);
	}
	
	/**
	 * With renew true, a new session is always opened and takes the map slot for the key.
	 */
	public  ConnectionSession getConnection(String ip, String port, boolean renew) throws NumberFormatException, IOException {
		return getConnection(ip,port,renew, false);
	}
	
	/**
	 * Decides per key as follows: an absent entry or renew opens a new session; a connected idle
	 * session is reused; a connected busy session is shared only if it is marked keep-alive, and
	 * otherwise a second session is opened and takes the map slot; an unconnected session is
	 * dropped and replaced. Every returned session has keepAlive set to maintainConnection.
	 */
	public ConnectionSession getConnection(String ip, String port, boolean renew, boolean maintainConnection) throws NumberFormatException, IOException {
		String key = ip + ":" + port;
		getConfigService().getIntValue("tcpConnectionTimeout");
		ConnectionSession tcpConn = null;
		if(Utils.checkNullEmpty(connectionMap.get(key)) || renew) {
			LogManager.logDebug("tcp connection creating new one or renew");
			tcpConn = openConnection(ip, port); //all openConnections are new connection
			tcpConn.setKeepAlive(maintainConnection);
		} else {
			tcpConn = connectionMap.get(key);
			if(tcpConn.getSocket().isConnected()) {
				LogManager.logDebug("tcp connection found");
				if(tcpConn.isInUse()) {
					// Example: while another send holds a session with keepAlive false, a second
					// socket is opened to the same ip:port, and the map then points to the second
					// one.
					if(tcpConn.isKeepAlive()) {
						LogManager.logDebug("returning same tcp connection");
						tcpConn.setKeepAlive(maintainConnection);
						return tcpConn;
					} else {
						LogManager.logDebug("creating new tcp connection");
						tcpConn = openConnection(ip, port);
						tcpConn.setKeepAlive(maintainConnection);
						return tcpConn;
					}
				} else {
					LogManager.logDebug("returning same tcp connection");
					tcpConn.setKeepAlive(maintainConnection);
				}
			} else {
				LogManager.logDebug("tcp connection not connected creating new one");
				// The old session is marked not in use and unregistered, but its socket is not
				// closed here, unlike in removeConnection.
				tcpConn.setInUse(false);
				connectionMap.remove(key);
				tcpConn = openConnection(ip, port);
				tcpConn.setKeepAlive(maintainConnection);
			}
		}
		return tcpConn ;
	}
	
	public void removeConnection(String ip, String port) {
		String key = ip + ":" + port;
		removeConnection(key);
	}
	
	/**
	 * Closes the socket before unregistering it; a close failure is ignored, so the entry is still
	 * removed.
	 */
	public void removeConnection(String key) {
		ConnectionSession tcpConn =connectionMap.get(key);
		if(tcpConn !=null) {
			try {
				LogManager.logDebug("Removing connection before socket close");
				tcpConn.getSocket().close();
				LogManager.logDebug("Removing connection after socket close");
			} catch (IOException e) {
				//ignore
			}
			connectionMap.remove(key);
		}
	}
	
	/**
	 * Unlike removeConnection, a failing close propagates the IOException and leaves the entry in
	 * the map.
	 */
	public void disconnectConnection(String ip, String port) throws IOException {
		String key = ip + ":" + port;
		 if(!Utils.checkNullEmpty(connectionMap.get(key))) {
			 ConnectionSession tcpConn = connectionMap.get(key);
			 tcpConn.getSocket().close();
			 connectionMap.remove(key);
		 }
	}
	
	
	/**
	 * A non-numeric port throws NumberFormatException before any socket is created. The session
	 * starts flagged as new, so its first send waits 100 ms, and it is stored under ip:port,
	 * replacing any previous entry.
	 */
	private ConnectionSession openConnection(String ip, String port) throws NumberFormatException, IOException {
		String key = ip + ":" + port;
		LogManager.logDebug("New Send TCP Connection: " + key);
		Socket socket = Utils.connectSocket(ip,Integer.parseInt(port));
		ConnectionSession session = new ConnectionSession();
		session.setSocket(socket);
		session.setNewConnection(true);
		connectionMap.put(key, session);
		return session;
	}
	
	/**
	 * Turns one trailing terminator written as escape text, such as backslash-r or backslash-x0D
	 * typed as characters, into the real control characters. Multi-character forms are listed
	 * before their own suffixes so that backslash-r-backslash-n is not cut down to backslash-n;
	 * for example, text ending in those four characters comes back ending in CR LF. Null or empty
	 * input, and input without such a suffix, is returned unchanged.
	 */
	public String handleCRLF(String commandData) {
		String[] terminators = {"\\r\\n", "\\r", "\\n","\\x0D\\x0A", "\\x0D", "\\x0A", "\\x0d\\x0a", "\\x0d", "\\x0a"};
		if (!Utils.checkNullEmpty(commandData)) {
			String breakStr = null;
			for (String terminator : terminators) {

				if (commandData.endsWith(terminator)) {
					commandData = commandData.substring(0, (commandData.length() - terminator.length()));
					breakStr = terminator;
					break;
				}
			}
			if (breakStr != null) {
				// The lowercase x0d and x0a forms have no branches of their own; equalsIgnoreCase
				// maps them onto the uppercase ones.
				if (breakStr.equals("\\r\\n")) {
					commandData = commandData + "\r\n";
				} else if (breakStr.equalsIgnoreCase("\\r")) {
					commandData = commandData + "\r";
				} else if (breakStr.equalsIgnoreCase("\\n")) {
					commandData = commandData + "\n";
				} else if (breakStr.equalsIgnoreCase("\\x0D\\x0A")) {
					commandData = commandData + "\r\n";
				} else if (breakStr.equalsIgnoreCase("\\x0D")) {
					commandData = commandData + "\r";
				} else if (breakStr.equalsIgnoreCase("\\x0A")) {
					commandData = commandData + "\n";
				}
			}
		}
		return commandData;
	}
	
	/**
	 * Reverses handleCRLF for display: one trailing CR LF, CR or LF becomes the escape text
	 * \x0D\x0A, \x0D or \x0A. After the first rewrite the text ends in a letter, so at most one
	 * check applies; for example, "OK" followed by two LFs becomes "OK", one LF and then \x0A.
	 * data must not be null.
	 */
	public String handleResultData(String data) {
		if (data.endsWith("\r\n")) {
			String terminator = "\r\n";
			data = (data.substring(0, (data.length() - terminator.length()))) + "\\x0D\\x0A";
		}
		if (data.endsWith("\r")) {
			String terminator = "\r";
			data = (data.substring(0, (data.length() - terminator.length()))) + "\\x0D";
		}
		if (data.endsWith("\n")) {
			String terminator = "\n";
			data = (data.substring(0, (data.length() - terminator.length()))) + "\\x0A";
		}
		return data;
	}
	
	/**
	 * Sends commandData unchanged, with no terminator added, over the given session, or over
	 * getConnection(ip, port) when connection is null. It returns the reply text, or null when
	 * reply is false, or an empty string when nothing arrives within tcp_command_timeout ms.
	 * Failures surface as the unchecked DataException.
	 */
	public String sendTcpCommand(String ip, int port, String commandData, boolean reply, ConnectionSession connection) throws  CommandFailedException, ConnectionFailedException  {
		InputStream instr =null;
		String result = null;
		ConnectionSession tcpConn = null;
		try {
			if(connection == null) {
				tcpConn = getConnection(ip, String.valueOf(port));
			} else {
				tcpConn = connection;
			}

			// Marking the session in use and stamping the time keeps closeUnusedTcpConnections
			// from closing it, and makes getConnection open a second socket for callers that do
			// not ask for keep-alive.
			tcpConn.setLastCommandTime(System.currentTimeMillis());
			tcpConn.setInUse(true);
			Socket tcpSocket = tcpConn.getSocket();
			OutputStream outstr = tcpSocket.getOutputStream();
			instr = tcpSocket.getInputStream();
			
			// Only a session still flagged as new waits 100 ms before its first read and write.
			if(tcpConn.isNewConnection()) {
				Thread.sleep(100);
			}
			
			//read data in stream if there
			while(instr.available() > 0) {
				// Bytes left over from earlier traffic are discarded so they are not taken as this
				// command's reply.
				byte[] excessData = new byte[instr.available()];
				instr.read(excessData);
				LogManager.logDebug("Excess data read:" + new String(excessData));
			}
			// ISO-8859-1 maps each char from 0 to 255 to one byte; any other char is sent as '?'.
			outstr.write(commandData.getBytes(StandardCharsets.ISO_8859_1), 0, commandData.getBytes(StandardCharsets.ISO_8859_1).length);
			outstr.flush();
			
			LogManager.logInfo("Sending tcp command " + commandData + " to " + ip + " on port " + port);
		
			if(!reply) {
				//do not wait for a reply
				return null;
			}
			// Works in two phases: it polls every 10 ms, for up to tcp_command_timeout ms, for the
			// first bytes, then collects until tcp_command_timeout_gap ms (300 as the fallback)
			// pass with nothing new. Example: chunks arriving at 0, 120 and 250 ms after the first
			// arrival end collection about 550 ms after it.
			int timeout = getConfigService().getIntValue("tcp_command_timeout");
			int timeoutGap = Utils.getInt(getConfigService().getStringValue("tcp_command_timeout_gap"),300);
			ByteArrayOutputStream resultBuff = new ByteArrayOutputStream();
			
			int lenCurr = 0;
			
			long startTime = System.currentTimeMillis();
			while(true) {
				if(System.currentTimeMillis() - startTime > timeout) {
					break;
				}
				lenCurr = instr.available();
				if(lenCurr > 0) {
					break;
				} else {
					Thread.sleep(10);
				}
			} 
			
			if(lenCurr > 0) {
				//keep reading until no data arrives within the gap
				startTime = System.currentTimeMillis();
				while(true) {
					if(System.currentTimeMillis() - startTime > timeoutGap) {
						break;
					}
					lenCurr = instr.available();
					if(lenCurr > 0) {
						startTime = System.currentTimeMillis();
						byte[] buff = new byte[lenCurr];
						instr.read(buff);
						resultBuff.write(buff);
					} else {
						Thread.sleep(10);
					}
				} 
			}
			// ISO-8859-1 turns each byte back into one char, so binary replies come back byte for
			// byte.
			result  = new String(resultBuff.toByteArray(),StandardCharsets.ISO_8859_1);
			
			LogManager.logInfo("send tcp command response:" + result + "end; byte array length " );
			tcpConn.setInUse(false);
			return result;
		} catch(SocketTimeoutException socketTimeoutException) {
			//remove connection and retry on a new one unless it was already new
			
			removeConnection(ip, String.valueOf(port));
			// Retries only once: the renewed session is flagged as new, so a second timeout on it
			// reaches the else branch instead of recursing again.
			if(tcpConn != null && !tcpConn.isNewConnection()) {
				try {
					tcpConn = getConnection(ip, String.valueOf(port),true);
					result = sendTcpCommand(ip, port, commandData, reply, tcpConn);
					return result;
				} catch (IOException e) {
					removeConnection(ip, String.valueOf(port));
					LogManager.logError("Error executing TCP command " + commandData,e);
					throw new DataException("device '" + ip + "' not found");
				}
			} else {
				throw new DataException("device '" + ip + "' not found");
			}
			
		} catch (IOException e) {
			//retry on a new connection
			removeConnection(ip, String.valueOf(port));
			// Any other I/O failure retries once on a renewed session. If reconnecting or the
			// retried call fails, the caller gets DataException.
			try {
				// A failure inside the retry arrives here with connection set, so it is rethrown
				// into the inner catch and becomes DataException; this limits the retry to a
				// single attempt.
				if(connection != null) {
					throw e;
				}
				tcpConn = getConnection(ip, String.valueOf(port),true);
				result = sendTcpCommand(ip, port, commandData, reply, tcpConn);
			} catch (IOException ex) {
				LogManager.logError("Error executing TCP command " + commandData,ex);
				throw new DataException("device '" + ip + "' not found");
			}
		} catch (InterruptedException e) {
			// An interruption during any of the waits is reported as the same device-not-found
			// DataException.
			throw new DataException("device '" + ip + "' not found");
		} finally {
			//release the connection
			if(tcpConn!=null) {
				// Only a session still marked in use is released here, and it also loses its new
				// flag, so later sends skip the 100 ms wait.
				if(tcpConn.isInUse()) {
					tcpConn.setNewConnection(false);
					tcpConn.setInUse(false);
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Like sendTcpCommand, but it always uses the session from getConnection, waits up to
	 * gc_command_timeout ms for a reply and applies per-port rules to empty replies. After a
	 * connection failure it reconnects without resending the command, so the method then returns
	 * null.
	 */
	public String sendGCCommand(String ip, int port, String commandData, boolean isReply) {
		ConnectionSession tcpConn =null;
		String result = null;
		try {
			
			tcpConn = getConnection(ip, String.valueOf(port));

			tcpConn.setLastCommandTime(System.currentTimeMillis());
			tcpConn.setInUse(true);
			
			Socket tcpSocket = tcpConn.getSocket();
			
			InputStream instr = tcpSocket.getInputStream();
			
			if(tcpConn.isNewConnection()) {
				Thread.sleep(100);
			}
			
			//read data in stream if there
			while(instr.available() > 0) {
				byte[] excessData = new byte[instr.available()];
				instr.read(excessData);
				LogManager.logDebug("Excess data read:" + new String(excessData));
			}
			
			OutputStream outstr = tcpSocket.getOutputStream();
			// The appended CR is skipped on ports 4999 and 5000, where the command is sent exactly
			// as given.
			if(port != 4999 && port != 5000) {
				commandData +="\r";
			}
			outstr.write(commandData.getBytes(StandardCharsets.ISO_8859_1), 0, commandData.getBytes(StandardCharsets.ISO_8859_1).length); //use \r not \r\n
			
			outstr.flush();
			LogManager.logInfo("Sending tcp command " + commandData + " to " + ip + " on port " + port + " via GlobalCache");

		
			
			// The no-reply shortcut applies only to ports in noReplyPorts; on any other port the
			// call waits for a reply even when isReply is false.
			if(!isReply && Arrays.asList(noReplyPorts).contains(String.valueOf(port))) {
				return null;
			}
			
			int gcTimeout = getConfigService().getIntValue("gc_command_timeout");
			int count =0;
			int len = 0;
			// Polls every 10 ms for at most gcTimeout/10 rounds; for example, a gc_command_timeout
			// of 1000 allows 100 polls, about one second.
			while((len = instr.available()) == 0 && (count++) < (gcTimeout/10)) {
				Thread.sleep(10);
			} 
			
			// Reads whatever is available, possibly nothing; after 20 ms it reads once more, so a
			// second chunk arriving within that time is appended.
			byte[] data = new byte[instr.available()];
			instr.read(data);
			result  = new String(data, StandardCharsets.ISO_8859_1);
			
			Thread.sleep(20);
			len = instr.available();
			if(len > 0) {		
				data = new byte[len];
				instr.read(data);
				result = result + new String(data,StandardCharsets.ISO_8859_1);			
			}
			LogManager.logInfo("Global Cache command response:" + result + "end; byte array length " + data.length );
			tcpConn.setInUse(false);
			
			//an empty reply on port 4998 is a timeout unless the command expects none
			if(port == 4998 && result.isEmpty()) {
				// An empty reply to a command containing stopir or set_NET returns null. Any other
				// empty reply on port 4998 throws DataException, which none of the catches below
				// intercept.
				if( commandData.indexOf("stopir") != -1 || commandData.indexOf("set_NET") != -1 ) {
					return null;
				} else {
					throw new DataException("device '" + ip + "' timeout");
				}
				
			}
			// data holds the second read if one happened, otherwise the first; an empty buffer on
			// port 4999 returns null rather than an empty string.
			if(port == 4999 && data.length == 0) {
				return null;
			}
			return result;
		} catch(SocketTimeoutException socketTimeoutException) {
			
			//remove connection and reconnect unless it was already new
			removeConnection(ip, String.valueOf(port));
			// As in sendTcpCommand, only a session not flagged as new is renewed; here the command
			// is not resent, so result stays null.
			if(tcpConn != null && !tcpConn.isNewConnection()) {
				try {
					tcpConn = getConnection(ip, String.valueOf(port),true);
				} catch (IOException e) {
					LogManager.logError("Error executing TCP command " + commandData,e);
					throw new DataException("device '" + ip + "' not found");
				}
			} else {
				throw new DataException("device '" + ip + "' not found");
			}
			
		} catch (IOException e) {
			//reconnect on a new connection
			removeConnection(ip, String.valueOf(port));

			try {
				tcpConn = getConnection(ip, String.valueOf(port),true);
			} catch (IOException ex) {
				LogManager.logError("Error executing TCP command " + commandData,ex);
				throw new DataException("device '" + ip + "' not found");
			}
		} catch (InterruptedException e) {
			LogManager.logError("InterruptedException ", e);
			throw new DataException("device '" + ip + "' not found");
		} finally {
			//release the connection
			if(tcpConn!=null) {
				if(tcpConn.isInUse()) {
					tcpConn.setNewConnection(false);
					tcpConn.setInUse(false);
				}
			}
		}
		return result;
	}
	
	/**
	 * Works on a copy of the map so that removeConnection can change the live map during the loop.
	 * tcpConnectionTimeout is in seconds: with 60, a session that is neither in use nor keep-alive
	 * is closed once its last command is more than 60000 ms old.
	 */
	public void closeUnusedTcpConnections() {
		int timeout = getConfigService().getIntValue("tcpConnectionTimeout");
		//Get copy of connection map and close connections if timed out
		Map tcpConnMap = new HashMap<String,ConnectionSession>(connectionMap);
		Iterator it = tcpConnMap.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry entry = (Map.Entry)it.next();
	        ConnectionSession tcpConn = (ConnectionSession)entry.getValue();
	        if(!tcpConn.isInUse() && !tcpConn.isKeepAlive()) {
			        if(tcpConn.getLastCommandTime() + (timeout * 1000) < System.currentTimeMillis()) {
				        	LogManager.logDebug("Removing unused tcp connection:" + entry.getKey());
				        	removeConnection((String)entry.getKey());
				        	LogManager.logDebug("Tcp Connections: " + connectionMap.size()) ;
			        	}
	        	}
	    	}
	   }
	
	/**
	 * Returns an empty list when the file is missing or empty, or when it cannot be read or
	 * parsed; the error is only logged.
	 */
	public List<TcpDevice> getTcpDevicesList(){
		File tcpDeviceFile = getTcpDeviceFile();
		List<TcpDevice> deviceList = new ArrayList<TcpDevice>();
		byte[] data = null;
		String fileData = "";
		try {
		if (tcpDeviceFile.exists()) {
			data = Utils.readFile(tcpDeviceFile);
			fileData = new String(data, "UTF-8");
			if (!fileData.isEmpty()) {
				deviceList = objectMapper.readValue(fileData, new TypeReference<List<TcpDevice>>() {});
			}
		}	
		} catch (Exception ex) {
			LogManager.logError("Error fetching TCP devices list", ex);
		}
		return deviceList;
	}
	
	/**
	 * Creates the data directory under the configured home directory if needed, but not the JSON
	 * file itself.
	 */
	public File getTcpDeviceFile() {
		String devicesJsonStr = null;
		String homeDir = serviceManager.getConfigService().getHomeDir();
	    String dataDirPath = homeDir + File.separator +"data";
	    File dataDir =new File(dataDirPath);
	    if(!dataDir.exists()) {
	    		dataDir.mkdirs();
	    }
	    devicesJsonStr = dataDirPath+File.separator+"sendTcp.json";
	    return new File(devicesJsonStr);
	}
	
	/**
	 * Example with stored ids A and B: a device with id B and an alias replaces B in place,
	 * keeping the order; id B with an empty alias removes B; no id gives the device a new id and
	 * appends it after B; id C matches nothing, and the file is rewritten unchanged. The passed
	 * device is modified when it receives an id.
	 */
	public List<TcpDevice> saveTcpDeviceList(TcpDevice device) {
		List<TcpDevice> deviceList = new ArrayList<TcpDevice>();
		List<TcpDevice> newList = new ArrayList<TcpDevice>();
		File file = getTcpDeviceFile();
		try {
			// Read here, not through getTcpDevicesList, so a file that cannot be read or parsed
			// stops the save instead of being overwritten with an empty list.
			if (file.exists() && file.length() > 0) {
				deviceList = objectMapper.readValue(file, new TypeReference<List<TcpDevice>>() {});
			}
			if(Utils.checkNullEmpty(device.getId())){
				newList.addAll(deviceList);
				device.setId(Utils.getUniqueInternalId());
				newList.add(device);
			} else {
				for (TcpDevice d: deviceList) {
					if (!Utils.checkEquals(d.getId(), device.getId())) {
						newList.add(d);	
					} else {
						if(!Utils.checkNullEmpty(device.getAlias())) {
							newList.add(device);
							}
						}
					}
			}
			writeDeviceFile(newList,file);
		} catch (Exception e) {
			LogManager.logError("Error in add device", e);
		}
		return getTcpDevicesList();
	}
	
	/**
	 * Overwrites the whole file with the list as JSON followed by a line separator; write failures
	 * are logged, not thrown.
	 */
	public void writeDeviceFile(List<TcpDevice> devices, File file) {
		try {
			PrintWriter writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
			writer.println(Utils.writeJson(devices));
			writer.close();
		} catch (IOException e) {
			LogManager.logError("Error in writting devices file", e);
		}
	
	}	
}
