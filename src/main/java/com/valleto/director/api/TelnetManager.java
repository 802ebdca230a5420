/*
 * Manages one telnet session to a device shell. The session logs in as root without a password,
 * widens the terminal, and then writes commands and reads their output until the "/ #" prompt
 * appears. open builds and connects a session. executeCommand and writeLine reconnect first
 * whenever the connected flag is false. Read or write failures clear that flag, so the next call
 * rebuilds the connection. connectionTime, lastUsedTime and inUse are exposed so callers can track
 * how the session is used.
 */
package com.valleto.director.api;

import com.valleto.common.exceptions.CommandFailedException;
import com.valleto.common.exceptions.ConnectionFailedException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.services.DirectorServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class TelnetManager {
	/**
	 * Shared by all instances; the first session gets id 1. When sessions are built through open,
	 * the counter is read under the class lock because open is static synchronized.
	 */
	private static long sessionCounter = 1;
	
	private long id;

	private TelnetSocketClient telnet;
	private OutputStream outputStream;
	private InputStream inputStream;
	private boolean connected, reconnecting;
	private long keepAlive;
	private String host;
	private int port;
	private int connectTimeout;
	private long connectionTime;
	private long lastUsedTime;
	private String bindAddress;
	private int localPort = 0;
	private boolean inUse;

	// Constructor is private
	private TelnetManager(String host, int port, int connectTimeout, String bindAddress) {
		id = nextId();
		
		this.host = host;
		this.port = port;
		this.connectTimeout = connectTimeout;
		this.bindAddress = bindAddress;
	}

	/**
	 * When connecting or logging in fails, the socket is closed and the exception rethrown, so
	 * callers never receive a half-open session.
	 */
	public static synchronized TelnetManager open(String host, int port, int connectTimeout, String bindAddress) throws ConnectionFailedException {
		TelnetManager manager = new TelnetManager(host, port, connectTimeout, bindAddress);
		try {
			manager.connect();
		} catch (ConnectionFailedException ex) {
			// Connection failed, close session (if any)
			manager.closeSocket();
			throw ex;
		}
		return manager;
	}

	private synchronized long nextId() {
		return sessionCounter++;
	}

	public void connect() throws ConnectionFailedException {
		telnet = new TelnetSocketClient();
		// A timeout of -1 keeps the client's default connect timeout.
		if (connectTimeout != -1) {
			telnet.setConnectTimeout(connectTimeout);
		}

		try {
			// With no bind address, the connection uses the default local interface. Otherwise it
			// binds to that address and localPort.
			if (Utils.checkNullEmpty(bindAddress)) {
				telnet.connect(host, port);
			} else {
				telnet.connect(host, port, InetAddress.getByName(bindAddress), localPort);
			}

			outputStream = telnet.getOutputStream();
			inputStream = telnet.getInputStream();
			connectionTime = System.currentTimeMillis();
			lastUsedTime = System.currentTimeMillis();
			// This flag must be set before login, because executeCommand would otherwise call
			// reconnect, which calls connect and login again.
			connected = true;
		} catch (IOException ex) {
			LogManager.logDebug(ex.getMessage());
			throw new ConnectionFailedException();
		}

		login();
	}

	private void login() throws ConnectionFailedException {
		// Waits the configured login delay before sending the user name.
		Utils.threadSleep(DirectorServiceManager.getInstance().getConfigService().getIntValue("devices.loginDelay"));

		try {
			// Login without password
			executeCommand("root", true, DirectorConstants.TCP_RESULT_DELAY, true);
			// Increase # of columns
			String commandResult = executeCommand(ShellCommands.STTY_COLS_CMD, true, DirectorConstants.TCP_RESULT_DELAY, false);
			LogManager.logDebug(String.format("Executing command %s for '%s'", ShellCommands.STTY_COLS_CMD, host));
			LogManager.logDebug("Command result: " + commandResult);
		} catch (CommandFailedException ex) {
			// A login command failure is reported as a connection failure.
			throw new ConnectionFailedException();
		}
	}

	public void reconnect() throws ConnectionFailedException {
		closeSocket();
		connect();
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void sendCommand(String cmd) throws IOException, InterruptedException {
		executeCommand(cmd, false, 0, true);
	}

	/**
	 * Reconnects once when the session is flagged as disconnected. It returns null when readResult
	 * is false or the output is empty. For example, output consisting only of "/ #" with
	 * removeHash set becomes "" and then null. The command is sent with CRLF using the platform
	 * default charset.
	 */
	public String executeCommand(String cmd, boolean readResult, int delay, boolean removeHash) throws ConnectionFailedException, CommandFailedException {
		if (!connected) {
			reconnect();
		}

		if (!connected) {
			throw new ConnectionFailedException();
		}

		lastUsedTime = System.currentTimeMillis();
		String cmdWithLineBreak = cmd + "\r\n";

		try {
			outputStream.write(cmdWithLineBreak.getBytes(), 0, cmdWithLineBreak.getBytes().length);
			outputStream.flush();

			if (!readResult) {
				return null;
			}

			String result = readUntilPrompt(cmd, inputStream, delay, removeHash);

			if (Utils.checkNullEmpty(result)) {
				return null;
			}

			return result;
		} catch (InterruptedException ex) {
			connected = false;
			throw new CommandFailedException(String.format("Cmd '%s' failed with exception '%s'", cmd, ex.getMessage()));
		} catch (IOException ex) {
			// CommandFailedException is an IOException here, so timeouts and "error!" output are
			// rethrown unchanged. Any other I/O error becomes a ConnectionFailedException. Both
			// cases mark the session disconnected.
			if (ex instanceof CommandFailedException) {
				connected = false;
				throw (CommandFailedException) ex;
			}
			LogManager.logDebug(String.format("Error executing cmd '%s': %s", host, cmd), ex);
			connected = false;
			throw new ConnectionFailedException();
		}
	}

	public void writeLine(String cmd) throws ConnectionFailedException {
		if (!connected) {
			reconnect();
		}

		if (!connected) {
			throw new ConnectionFailedException();
		}

		lastUsedTime = System.currentTimeMillis();

		cmd = cmd + "\r\n";
		try {
			outputStream.write(cmd.getBytes(), 0, cmd.getBytes().length);
			outputStream.flush();
			// Pauses 100 ms after each line. If interrupted, the pause is only logged and the
			// write still counts as done.
			Thread.sleep(100);
		} catch (IOException ex) {
			throw new ConnectionFailedException();
		} catch (InterruptedException e) {
			LogManager.logDebug(e.getMessage());
		}
	}

	/**
	 * Polls the stream: it sleeps for delay ms, then reads whatever is available. A delay of 0
	 * makes it spin without pausing. The timeout comes from config, or 2000 ms when set to -1. The
	 * clock restarts on every chunk, so output keeps being read while data arrives. It throws once
	 * readTimeout ms pass with no new data.
	 */
	private static String readUntilPrompt(String cmd, InputStream in, int delay, boolean removeHash) throws IOException, InterruptedException {
		StringBuilder fullData = new StringBuilder();

		int readTimeout = DirectorServiceManager.getInstance().getConfigService().getIntValue("devices.telnetReadTimeout");
		if (readTimeout == -1) {
			readTimeout = 2000;
		}

		long startTime = System.currentTimeMillis();
		while (true) {
			if (System.currentTimeMillis() - startTime > readTimeout) {
				throw new CommandFailedException("Timeout executing " + cmd);
			}
			
			Thread.sleep(delay);
			int len = in.available();
			
			if (len <= 0) {
				continue;
			}

			byte[] buffer = new byte[len];
			len = in.read(buffer);
			startTime = System.currentTimeMillis();
			byte[] dataArr = Arrays.copyOf(buffer, len);
			// Each chunk is decoded separately with the platform default charset.
			String data = new String(dataArr);

			fullData.append(data);

			// For example, "ls\r\nbin\r\n/ # " ends with the prompt once trimmed. With removeHash
			// set, it becomes "ls\r\nbin\r\n". The lazy pattern then removes each "Received
			// duplicate node ... skip" notice up to its first " skip".
			if (StringUtils.endsWith(fullData.toString().trim(), "/ #")) {
				if (removeHash) {
					fullData = new StringBuilder(fullData.substring(0, fullData.lastIndexOf("/ #")));
				}

				return fullData.toString().replaceAll("Received duplicate node .*? skip", "");
			} else if (StringUtils.endsWith(fullData.toString().trim(), "error!")) {
				// No command prompt, so likely an error occurred
				throw new CommandFailedException(fullData.toString().trim());
			}
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/**
	 * Only the socket is closed, and errors are ignored. The connected flag is left as it is.
	 */
	public void closeSocket() {
		LogManager.logDebug(String.format("Close telnet manager '%s' , id: %d", host, id));

		try {
			if (telnet != null) {
				telnet.getSocket().close();
			}
		} catch (Exception e) {
			// Swallow
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String ipAddress) {
		this.host = ipAddress;
	}

	public long getConnectionTime() {
		return connectionTime;
	}

	public void setConnectionTime(long connectionTime) {
		this.connectionTime = connectionTime;
	}

	public long getLastUsedTime() {
		return lastUsedTime;
	}

	public void setLastUsedTime(long lastUsedTime) {
		this.lastUsedTime = lastUsedTime;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	@Override
	public String toString() {
		return host + "-" + id;
	}

	/**
	 * Prints "xx  xxx skip ". The lazy match stops at the first " skip", so the trailing " skip"
	 * is kept.
	 */
	public static void runDemo(String[] args) {
		String text = "xx Received duplicate node 34:1B:22:FE:FE:32 skip xxx skip ";
		System.out.println(text.replaceAll("Received duplicate node .*? skip", ""));
	}
}
