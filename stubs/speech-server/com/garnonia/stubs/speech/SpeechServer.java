// Stand-in for the speech recognition websocket server MainWebActivity streams to (see SERVER.md):
// takes the PCM frames OnlineRecognizer sends and the final text frame "EOS", and answers in the
// shape RecognitionResult parses. The recognizer is an engine: its transcript is a plain stand-in's,
// telling how much audio arrived. Runs on 127.0.0.1 on a free port, in the test classpath only.
package com.garnonia.stubs.speech;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SpeechServer {
    private static final String PATH = "/client/ws/speech";
    private static final String QUERY = "?content-type=audio/x-raw,+layout=(string)interleaved,+rate=(int)16000,"
            + "+format=(string)S16LE,+channels=(int)1";
    private static final int BYTES_PER_SECOND = 16000 * 2; // 16 kHz mono S16LE, as the URL says

    private final CountDownLatch started = new CountDownLatch(1);
    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (!handshake.getResourceDescriptor().startsWith(PATH)) {
                conn.close(1008, "unknown path");
                return;
            }
            conn.setAttachment(new long[]{0, 0}); // bytes received, segment number
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer frame) {
            long[] state = conn.getAttachment();
            long before = state[0] / BYTES_PER_SECOND;
            state[0] += frame.remaining();
            // A partial result for every further second of audio.
            if (state[0] / BYTES_PER_SECOND > before) {
                conn.send(result(state, false));
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            long[] state = conn.getAttachment();
            if ("EOS".equals(message) && state != null) {
                conn.send(result(state, true));
                state[0] = 0;
                state[1]++;
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }
    };

    /** Starts on a free port of 127.0.0.1 and points the app's saas.speech.url at it. */
    public static SpeechServer start() {
        SpeechServer s = new SpeechServer();
        s.server.setReuseAddr(true);
        s.server.start();
        try {
            if (!s.started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("speech server did not start");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("saas.speech.url", "ws://127.0.0.1:" + s.server.getPort() + PATH + QUERY);
        return s;
    }

    public static void main(String[] args) {
        start();
        System.out.println("speech server at " + System.getProperty("saas.speech.url"));
    }

    /** The connections open now. */
    public int connections() {
        return server.getConnections().size();
    }

    public void close() {
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String result(long[] state, boolean last) {
        String transcript = String.format(Locale.ROOT, "received %d bytes of audio (%.1f s)", state[0], state[0] / (double) BYTES_PER_SECOND);
        try {
            return new JSONObject().put("status", 0).put("segment", state[1]).put("final", last)
                    .put("id", UUID.randomUUID().toString()).put("result", new JSONObject()
                            .put("hypotheses", new JSONArray().put(new JSONObject().put("transcript", transcript)))
                            .put("final", last)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
