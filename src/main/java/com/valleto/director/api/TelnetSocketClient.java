/*
 * Returns the raw Socket behind a Commons Net TelnetClient through inherited _socket_.
 */
package com.valleto.director.api;

import java.net.Socket;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetSocketClient extends TelnetClient
{

    public Socket getSocket () 
    {
        return this._socket_;
    }

}
