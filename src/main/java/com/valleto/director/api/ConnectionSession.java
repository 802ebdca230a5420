/*
 * Holds the state of one socket connection: the socket itself, when it last ran a command, and
 * flags for in use, newly opened and keep alive. It is a plain mutable holder with no locking and
 * no logic beyond its accessors.
 */
package com.valleto.director.api;

import java.io.IOException;
import java.net.Socket;

public class ConnectionSession {

	private long lastCommandTime;

	private Socket socket;

	private boolean inUse;

	private boolean newConnection;

	private boolean keepAlive;

	public ConnectionSession() {
		// Stamping the creation time means a new session's age counts from when it was built, not
		// from zero.
		lastCommandTime = System.currentTimeMillis();
	}

	public long getLastCommandTime() {
		return lastCommandTime;
	}

	public void setLastCommandTime(long lastCommandTime) {
		this.lastCommandTime = lastCommandTime;
	}

	public Socket getSocket() throws IOException {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	public boolean isNewConnection() {
		return newConnection;
	}

	public void setNewConnection(boolean isNew) {
		this.newConnection = isNew;
	}

	@Override
	public String toString() {
		// Gives null, not the text "null", while no socket has been set.
		return socket == null ? null : socket.toString();
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean maintain) {
		this.keepAlive = maintain;
	}

}
