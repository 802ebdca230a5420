package com.valleto.common.console;

import java.net.Socket;

/**
 * Serves one console client socket.
 */
public abstract class CommonClientWorker implements Runnable {

    protected Socket socket;
    protected CommonCommandHandler handler;

    protected CommonClientWorker(Socket socket) {
        this.socket = socket;
    }

    /** With false, the next reply is written without the terminating "\r". */
    public abstract void setAppendTerminatingChar(Boolean appendTerminatingChar);
}
