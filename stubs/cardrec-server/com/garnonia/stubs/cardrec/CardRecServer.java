// Stand-in for the card-recognition server the app reaches through ApiConfig (see SERVER.md): checks
// the request signature as SignUtils builds it with the app key (the manifest's PAIC_KEY) and the app
// id (PAIC_ID), the card type and that file.data decodes as an image. The recognition itself is an
// engine: the fields come from the samples of cardrec-samples.json, one ID card and one bank card.
// Runs on 127.0.0.1 on a free port, in the test classpath only.
package com.garnonia.stubs.cardrec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class CardRecServer {
    // The same settings as the manifest's PAIC_KEY and PAIC_ID.
    private static final String APP_KEY = "local-placeholder-key", APP_ID = "local-placeholder-id";
    private static final String[] SIGNED = {"content-type", "x-appid", "x-deviceid", "x-timestamp"};

    private final HttpServer server;
    private final JSONObject samples;

    private CardRecServer() throws Exception {
        try (InputStream in = CardRecServer.class.getResourceAsStream("/cardrec-samples.json")) {
            samples = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/biap/character/v1/cardrec", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, answer("500", String.valueOf(e), null));
            }
        });
        server.start();
    }

    /** Starts on a free port of 127.0.0.1 and points the app's saas.cardrec.base at it. */
    public static CardRecServer start() {
        try {
            CardRecServer s = new CardRecServer();
            System.setProperty("saas.cardrec.base", "http://127.0.0.1:" + s.server.getAddress().getPort());
            return s;
        } catch (Exception e) {
            throw new UncheckedIOException(new IOException(e));
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("card recognition server at " + System.getProperty("saas.cardrec.base"));
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Canonical text as SignUtils.buildSignature writes it: method, path, empty query, the four
        // headers sorted by name, their names, then the digest of the body.
        StringBuilder canonical = new StringBuilder(ex.getRequestMethod() + "\n" + ex.getRequestURI().getPath() + "\n\n");
        for (String h : SIGNED) {
            canonical.append(h).append(':').append(ex.getRequestHeaders().getFirst(h)).append('\n');
        }
        canonical.append(String.join(";", SIGNED)).append('\n').append(hex(MessageDigest.getInstance("SHA-256")
                .digest(body.getBytes(StandardCharsets.UTF_8))));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(APP_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = hex(mac.doFinal(hex(MessageDigest.getInstance("SHA-256")
                .digest(canonical.toString().getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8)));
        if (!APP_ID.equals(ex.getRequestHeaders().getFirst("X-Appid")) || !expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, answer("401", "signature mismatch", null));
            return;
        }
        JSONObject request = new JSONObject(body);
        String requestId = request.optString("request_id");
        JSONObject card = samples.optJSONObject(request.optString("card_type"));
        if (card == null) {
            send(ex, 200, answer("1001", "unsupported card_type", requestId));
        } else if (!isImage(request.optJSONObject("file"))) {
            send(ex, 200, answer("1002", "file.data is not an image", requestId));
        } else {
            send(ex, 200, answer("0", "success", requestId)
                    .put("data", new JSONObject().put("card", new JSONArray().put(card)).toString()));
        }
    }

    private static boolean isImage(JSONObject file) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(file.getString("data")))) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject answer(String code, String msg, String requestId) {
        try {
            return new JSONObject().put("code", code).put("msg", msg)
                    .put("request_id", requestId != null ? requestId : UUID.randomUUID().toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, JSONObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
