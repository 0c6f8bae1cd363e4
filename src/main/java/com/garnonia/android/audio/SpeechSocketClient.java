/*
 * Extends the Java-WebSocket client so that each open, message, error and close event is logged
 * and passed to a SocketListener. It adds blocking helpers: connectSocket retries once after a
 * failure, and sendAudio reconnects once when the socket is not connected. closeSocket sends an
 * EOS text frame before closing.
 */
package com.garnonia.android.audio;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import com.garnonia.android.util.Logger;

public class SpeechSocketClient extends WebSocketClient {
    private SocketListener listener;

    public SpeechSocketClient(URI serverUrl, Draft draft, SocketListener listener) {
        super(serverUrl, draft);
        this.listener = listener;
    }

    @Override
    public void onClose(int code, String reason, boolean isRemote) {
        Logger.debug("code = " + code + " reason = " + reason + " isRemote = " + isRemote);
        // The listener is null after closeSocket, so the close it causes is only logged.
        if (listener != null) {
            listener.onClosed(reason);
        }
    }

    @Override
    public void onError(Exception ex) {
        Logger.debug("ex = " + ex.getMessage());
        if (listener != null) {
            listener.onError(ex);
        }
    }

    @Override
    public void onMessage(String message) {
        Logger.debug("message = " + message);
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // Only the handshake's HTTP status message reaches the listener; the status code is just
        // logged.
        Logger.debug("code = " + handshake.getHttpStatus() + " message = " + handshake.getHttpStatusMessage());
        if (listener != null) {
            listener.onHandshake(handshake.getHttpStatusMessage());
        }
    }

    /**
     * If the first send throws WebsocketNotConnectedException, the client closes, reconnects and
     * retries once. A second failure is only logged and the audio chunk is lost.
     */
    public void sendAudio(byte[] audioBuff) {
        try {
            send(audioBuff);
        } catch (WebsocketNotConnectedException ex) {
            Logger.debug("sendBuff error " + ex.getMessage());
            try {
                closeBlocking();
                connectBlocking();
                send(audioBuff);
            } catch (Exception ex2) {
                Logger.debug("close & connect " + ex2.getMessage());
            }
        }
    }

    public boolean connectSocket() {
        try {
            connectBlocking();
        } catch (Exception ex) {
            // A connect that throws is retried once, closing first; a second failure is only
            // logged.
            try {
                closeBlocking();
                connectBlocking();
            } catch (Exception ex2) {
                Logger.debug("open error ,then close & connect " + ex2.getMessage());
            }
            Logger.debug("open error " + ex.getMessage());
            return false;
        }
        return false;
    }

    public void closeSocket() {
        // Clearing the listener first keeps this close, and any late message, from reaching the
        // listener.
        listener = null;
        try {
            // If the socket is not connected, send throws, closeBlocking is skipped and the
            // exception is only logged.
            send("EOS");
            closeBlocking();
        } catch (Exception ex) {
            Logger.debug("release " + ex.getMessage());
        }
    }
}
