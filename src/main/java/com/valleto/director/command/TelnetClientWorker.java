/*
 * Serves one telnet connection. After a license check and a greeting, it reads commands line by
 * line, strips backspaces and surrounding whitespace, validates the TCP key, routes the text to a
 * handler through CommandRouter, and writes back the handler's response or error. The current
 * handler stays in the inherited handler field, and writeNotifications holds back pushed messages
 * while that handler reports itself in use. writeToOutputstream appends
 * CommandConstants.TERMINATING_CHAR unless setAppendTerminatingChar(false) was called before the
 * write. When input ends, an exit command runs, or I/O fails, the client is removed from
 * ConsoleServer and the socket is closed.
 */
package com.valleto.director.command;

import com.valleto.common.console.CommonClientWorker;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;
import com.valleto.director.services.DirectorServiceManager;
import com.valleto.director.services.LanguageService;
import com.valleto.director.services.SecurityKeyService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.lang3.time.StopWatch;

public class TelnetClientWorker extends CommonClientWorker {

	private PrintWriter writer;
	private LanguageService languageService;
	private SecurityKeyService securityKeyService;
	/**
	 * One-shot flag: when it is false or null the next write goes out without the terminator, and
	 * writeToOutputstream then resets it to true.
	 */
	private Boolean appendTerminatingChar = true;

	public TelnetClientWorker(Socket socket) {
		super(socket);
		this.languageService = DirectorServiceManager.getInstance().getLanguageService();
		this.securityKeyService = DirectorServiceManager.getInstance().getSecurityKeyService();
	}

	@Override
	public void run() {
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new PrintWriter(socket.getOutputStream(), true); // auto flush
			boolean licenseValidity = DirectorServiceManager.getInstance().getLicenseService().isValidLicense();
			// Without a valid license the client receives only "Invalid License", and the finally
			// block closes the connection.
			if (!licenseValidity) {
				this.writeToOutputstream("Invalid License");
				return;
				}
			String msg = languageService.getApiString("connectedSuccessfully");
			this.writeToOutputstream(msg);
			String cmd;
			boolean cancel = false;
			CommandRouter router = CommandRouter.getInstance();
			// The loop ends at end of stream (readLine returns null) or after an exit command has
			// been handled.
			while (!cancel && (cmd = reader.readLine()) != null) {
				cmd = Utils.replaceBackspace(cmd);
				cmd = cmd.trim();
				StopWatch stopWatch = StopWatch.createStarted();
				LogManager.logDebug("Cmd: " + cmd);
				try {
					// validateTCPKey returns the command text that gets routed. A DataException
					// sends its message to the client, while any other failure is only logged and
					// the line is dropped without a reply.
					cmd = this.securityKeyService.validateTCPKey(cmd);
				} catch (DataException e) {
					this.writeToOutputstream(e.getMessage());
					continue;
				} catch (Exception e) {
					LogManager.logError("Error validating key", e);
					continue;
				}

				handler = router.parseCommand(cmd);
				// The handler gets the client's IP address, or "" when the socket has no remote
				// address.
				if (socket != null && handler != null) {
					handler.setIpAddress( socket.getRemoteSocketAddress() != null ? ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().getHostAddress() : "");
				}

				if (handler == null) {
					this.writeToOutputstream("error [Unknown]");
					continue;
				}

				handler.setClientWorker(this);
				String response = null;
				try {
					// A null response sends nothing. Any exception is logged and its message is
					// sent, and the loop keeps reading.
					response = handler.handle();
					LogManager.logDebug(String.format("Cmd Response in %s millis: %s", stopWatch.getTime(), response));
					if (response != null) {
						this.writeToOutputstream(response);
					}

				} catch (Exception e) {
					LogManager.logError("Error processing command", e);
					// An exception without a message, such as a null pointer error, is answered
					// with its name.
					this.writeToOutputstream(e.getMessage() != null ? e.getMessage() : e.toString());
		}
				// Checked after the response is written, so the exit command still gets its reply.
				if (handler instanceof ExitCommandHandler) {
					cancel = true;
				}
			}
			
		} catch (IOException e) {
			LogManager.logError(e.getMessage(), e);
		} finally {
			try {
				// Runs on every exit path, including the invalid-license return, so the client is
				// always deregistered and the socket closed.
				ConsoleServer.getInstance().removeClient(this);
				LogManager.logDebug("Telnet client closed: " + this.hashCode());
				socket.close();
			} catch (IOException e) {
				LogManager.logError("Failed to close the socket", e);
			}
		}
	}

	public void writeToOutputstream(String message) {
		// A message that already ends with the terminator is not given a second one.
		if (this.appendTerminatingChar == null || !this.appendTerminatingChar) {
			this.writer.write(message);
		} else {
			if (message.endsWith(CommandConstants.TERMINATING_CHAR)) {
				this.writer.write(message);
			} else {
				this.writer.write(message + CommandConstants.TERMINATING_CHAR);
			}
		}

		this.appendTerminatingChar = true;
		this.writer.flush();
	}

	/**
	 * Notifications are dropped, not queued, while the current handler reports itself in use.
	 */
	public void writeNotifications(String message) {
		if (handler == null || !handler.isInUse()) {
			this.writeToOutputstream(message);
		}
	}

	public Boolean getAppendTerminatingChar() {
		return appendTerminatingChar;
	}

	@Override
	public void setAppendTerminatingChar(Boolean appendTerminatingChar) {
		this.appendTerminatingChar = appendTerminatingChar;
	}
	/**
	 * Prints the result of Utils.replaceBackspace on a string that contains a backspace character.
	 */
	public static void main(String[] args) {
		String str = "abc\bdef";
		System.out.println(Utils.replaceBackspace(str));
	}
}
