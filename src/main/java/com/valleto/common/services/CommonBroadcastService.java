/*
 * Keeps a static set of WebSocket sessions that the nested Socket handler fills on connect and
 * empties on close, and pushes a small JSON message with a type to every session on demand. Each
 * send is made per session inside its own try, so one failing session does not stop the others.
 */
package com.valleto.common.services;

import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

import spark.Spark;

/**
 * Tells connected web clients, over the WebSocket /api/v2/broadcast, that device data or a preview
 * picture changed: messages {"type":"devices"} and {"type":"preview"}. Spark needs WebSocket paths
 * mapped before any route, so start() runs before the routes.
 */
public class CommonBroadcastService extends CommonAbstractService {

    /**
     * Static because Spark creates the Socket handler from its class, and the handler holds no
     * reference to this service; concurrent because the connect and close callbacks can run while
     * send iterates.
     */
    private static final Set<Session> SESSIONS = ConcurrentHashMap.newKeySet();

    public void start() {
        Spark.webSocket("/api/v2/broadcast", Socket.class);
    }

    public void broadcastMessage() {
        send("devices");
    }

    public void broadcastPreviewChanged() {
        send("preview");
    }

    private void send(String type) {
        String message = Utils.writeJson(Map.of("type", type));
        for (Session session : SESSIONS) {
            try {
                // A session can close before its close callback removes it, so closed sessions are
                // skipped.
                if (session.isOpen()) {
                    // Returns without waiting for delivery, so a slow client does not hold up the
                    // loop.
                    session.getRemote().sendStringByFuture(message);
                }
            }
            catch (Exception e) {
                LogManager.logDebug("Broadcast failed: " + e.getMessage());
            }
        }
    }

    @WebSocket
    public static class Socket {

        @OnWebSocketConnect
        public void connected(Session session) {
            SESSIONS.add(session);
        }

        @OnWebSocketClose
        public void closed(Session session, int statusCode, String reason) {
            SESSIONS.remove(session);
        }
    }
}
