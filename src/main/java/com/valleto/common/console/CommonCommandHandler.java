package com.valleto.common.console;

/**
 * Base of every console command handler. The router sets the command line, its tokens and where it
 * came from, then calls handle() for the reply.
 */
public abstract class CommonCommandHandler {

    protected String command;
    protected String[] tokens;
    protected String ipAddress;
    protected CommonClientWorker clientWorker;
    protected CmdType cmdType;
    protected boolean waitForSuccess;

    public abstract String handle();

    public boolean isInUse() {
        return false;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setTokens(String[] tokens) {
        this.tokens = tokens;
    }

    public void setWaitForSuccess(boolean waitForSuccess) {
        this.waitForSuccess = waitForSuccess;
    }

    public CmdType getCmdType() {
        return cmdType;
    }

    public void setCmdType(CmdType cmdType) {
        this.cmdType = cmdType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public CommonClientWorker getClientWorker() {
        return clientWorker;
    }

    public void setClientWorker(CommonClientWorker clientWorker) {
        this.clientWorker = clientWorker;
    }
}
