package com.garnonia.android.audio;

import java.net.URI;

import org.a.c.g;
import org.a.e.h;

import com.garnonia.android.util.Logger;

public class SpeechSocketClient extends org.a.a.c_2 {
    private SocketListener listener;

    public SpeechSocketClient(URI serverUrl, org.a.b.a_2 draft, SocketListener listener) {
        super(serverUrl, draft);
        this.listener = listener;
    }

    @Override
    public void a(int code, String reason, boolean isRemote) {
        Logger.debug("code = " + code + " reason = " + reason + " isRemote = " + isRemote);
        if (listener != null) {
            listener.onClosed(reason);
        }
    }

    @Override
    public void a(Exception ex) {
        Logger.debug("ex = " + ex.getMessage());
        if (listener != null) {
            listener.onError(ex);
        }
    }

    @Override
    public void a(String message) {
        Logger.debug("message = " + message);
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
    public void a(h message) {
        Logger.debug("code = " + (int) message.b() + " message = " + message.a());
        if (listener != null) {
            listener.onHandshake(message.a());
        }
    }

    /**
     * If the first send throws g, the client closes, reconnects and retries once. A second failure
     * is only logged and the audio chunk is lost.
     */
    public void sendAudio(byte[] audioBuff) {
        try {
            b(audioBuff);
        } catch (g ex) {
            Logger.debug("sendBuff error " + ex.getMessage());
            try {
                f();
                d();
                b(audioBuff);
            } catch (Exception ex2) {
                Logger.debug("close & connect " + ex2.getMessage());
            }
        }
    }

    /**
     * Tries to connect once and retries once after closing. It returns false on every path.
     */
    public boolean connectSocket() {
        try {
            d();
        } catch (Exception ex) {
            try {
                f();
                d();
            } catch (Exception ex2) {
                Logger.debug("open error ,then close & connect " + ex2.getMessage());
            }
            Logger.debug("open error " + ex.getMessage());
            return false;
        }
        return false;
    }

    public void close() {
        // The listener is detached before closing, so no close or error callbacks reach the
        // caller.
        listener = null;
        try {
            // "EOS" is sent before closing the connection.
            b("EOS");
            f();
        } catch (Exception ex) {
            Logger.debug("release " + ex.getMessage());
        }
    }
}
