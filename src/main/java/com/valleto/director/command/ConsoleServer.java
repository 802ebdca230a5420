/*
 * Runs one process-wide TCP console listener, whose accept loop runs on the director's thread
 * executor once start is called. Each accepted socket becomes a TelnetClientWorker. The worker is
 * added to a synchronized list and then run on the same executor. The list size drives the
 * connection limit, and sendNotification pushes a message to every listed worker. Calling stop
 * closes the listening socket, which makes the blocked accept throw and ends the loop.
 */
package com.valleto.director.command;

import com.valleto.common.util.LogManager;
import com.valleto.director.services.DirectorServiceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConsoleServer 
{
    /**
     * Eagerly created singleton, so all callers share one listener and one worker list through
     * getInstance.
     */
    private static ConsoleServer instance = new ConsoleServer();
    private ServerSocket serverSocket = null;
    private int port;
    private List<TelnetClientWorker> clientWorkers = Collections.synchronizedList(new ArrayList<TelnetClientWorker>());
    
    public static ConsoleServer getInstance()
    {
        return instance;
    }
    
    public void start(int port)
    {
        this.port = port;
        // Listening runs on an executor thread because accept blocks; start returns straight away.
        DirectorServiceManager.getInstance().getThreadExecutor().execute(new Runnable()
        {
           @Override
            public void run() 
            {
                listen();
            } 
        });
    }
    
    private void listen()
    {
        try
        {
            serverSocket = new ServerSocket(port);

            LogManager.logInfo("Server running and listening on port : " + port);
            // The loop has no exit condition; only an IOException, such as the one accept throws
            // once stop closes the socket, leaves it.
            while(true)
            {
               Socket socket=serverSocket.accept();

               LogManager.logDebug("Console api connection received from ip: " + socket.getInetAddress());
               // The limit is read from configuration on each accepted connection. Example: with a
               // limit of 5 and 5 listed workers, the sixth socket gets the exceeded message and
               // is closed without a worker.
               int connectionLimit = DirectorServiceManager.getInstance().getConfigService().getIntValue("consoleConnections");
               // a limit of 0 means unlimited connections
               if(connectionLimit != 0 && getClientCount() >= connectionLimit)
               {
                   PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                   String msg = DirectorServiceManager.getInstance().getLanguageService().getString("consoleConnectionsExceeded");
                   out.write(msg + CommandConstants.TERMINATING_CHAR);
                   out.flush();
                   out.close();
                   socket.close();
                   continue;
               }

               // The worker is added before it runs, so it is already counted when the next
               // connection checks the limit.
               TelnetClientWorker clientWorker = new TelnetClientWorker(socket);
               addClient(clientWorker);

               DirectorServiceManager.getInstance().getThreadExecutor().execute(clientWorker);
            }
        }
        catch(IOException ex)
        {
            LogManager.logInfo("Shutting down the server..");
        }
    }
    
    public boolean isRunning()
    {
        return serverSocket != null && !serverSocket.isClosed();
    }
    
    public void stop() throws IOException
    {
        if(serverSocket != null)
            serverSocket.close();
    }
    
    public void addClient(TelnetClientWorker clientWorker)
    {
        clientWorkers.add(clientWorker);
    }
    public void removeClient(TelnetClientWorker clientWorker)
    {
        clientWorkers.remove(clientWorker);
    }
    public int getClientCount()
    {
        return clientWorkers.size();
    }

    
    public void sendNotification(String notification)
    {
        // Iterates a copy, taken under the list's lock, so a worker removing itself meanwhile does
        // not break the loop.
        for (TelnetClientWorker worker : new ArrayList<>(clientWorkers))
            worker.writeNotifications(notification);
    }    
}
