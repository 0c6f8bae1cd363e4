/*
 * Callbacks a speech socket forwards: handshake, message, error and close.
 */
package com.garnonia.android.audio;

public interface SocketListener {
    void onError(Exception ex);

    void onHandshake(String message);

    void onMessage(String message);

    void onClosed(String message);
}
