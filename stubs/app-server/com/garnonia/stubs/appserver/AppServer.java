// Stand-in for the application server the app reaches through ApiUrls (see SERVER.md): users (the
// sample account of users.properties plus those registered), SMS codes, sessions, the 3DES values of
// CodeUtil's protocol, uploads kept and served back. Text recognition, voice analysis and face
// comparison are engines: plain stand-ins answering from what the request carries.
// Runs on 127.0.0.1 on a free port, in the test classpath only.
package com.garnonia.stubs.appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;

public class AppServer {
    // CodeUtil's shared 3DES key and IV: both sides of the protocol hold the same values.
    private static final String KEY = "REPLACE_WITH_24_BYTE_KEY", IV = "20180901";
    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\""),
            TYPE = Pattern.compile("(?i)content-type:\\s*(\\S+)");

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> users = new ConcurrentHashMap<>(); // login -> password, name
    private final Map<String, String> codes = new ConcurrentHashMap<>(); // useType:phone -> code
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session id or token -> login
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> steps = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();

    private AppServer() throws IOException {
        Properties sample = new Properties();
        try (InputStream in = AppServer.class.getResourceAsStream("/users.properties")) {
            sample.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String login : sample.stringPropertyNames()) {
            users.put(login, sample.getProperty(login).split(",", 2));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/SAAS/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /** Starts on a free port of 127.0.0.1 and points the app's saas.api.base at it. */
    public static AppServer start() {
        try {
            AppServer s = new AppServer();
            System.setProperty("saas.api.base", s.baseUrl());
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println("app server at " + start().baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/SAAS/";
    }

    /** The last code "sent" by SMS to the phone, for any use. */
    public String lastSmsCode(String phone) {
        String code = codes.get("3:" + phone);
        return code != null ? code : codes.get("1:" + phone);
    }

    public int requestCount(String endpointPath) {
        return counts.getOrDefault(endpointPath, 0);
    }

    /** The form or multipart fields of the last request to the endpoint (a file part as name.filename and name.type). */
    public Map<String, String> lastParams(String endpointPath) {
        return lastParams.get(endpointPath);
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().substring("/SAAS/".length());
        counts.merge(path, 1, Integer::sum);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> parts = new HashMap<>();
        if (type.startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, parts);
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        lastParams.put(path, p);
        String user = sessionUser(ex.getRequestHeaders().getFirst("Cookie"));
        JSONObject r;
        switch (path) {
            case "login/appLogin": {
                String login = p.getOrDefault("username", "");
                String[] u = users.get(login);
                if (u == null || !u[0].equals(p.get("password"))) {
                    r = answer("N", "用户名或密码错误");
                    break;
                }
                String sessionId = token(16), remember = token(40);
                sessions.put(sessionId, login);
                sessions.put(remember, login);
                ex.getResponseHeaders().add("Set-Cookie", "rememberMe=" + remember + "; Path=/SAAS; HttpOnly");
                r = answer("Y", encrypt("登录成功")).put("sessionId", sessionId);
                break;
            }
            case "sms/sendSMS":
                r = sendCode(p.get("telphone"), p.get("useType"), false);
                break;
            case "um/info/forgetPasswordsendSMS":
                r = sendCode(p.get("phoneNo"), "1", true);
                break;
            case "sms/checkVcode":
                // The app accepts the answer only when its message decrypts to the app's own version.
                r = p.getOrDefault("verificationCode", "-").equals(codes.get(p.get("useType") + ":" + p.get("telphone")))
                        ? answer("Y", encrypt(p.getOrDefault("versionName", ""))) : answer("N", "验证码错误");
                break;
            case "register": {
                String login = decrypt(p.get("loginName")), pwd = decrypt(p.get("plainPassword"));
                if (login == null || users.containsKey(login) || pwd == null || pwd.isEmpty()) {
                    r = answer("N", "该手机号已注册或密码为空");
                } else if (!useCode(decrypt(p.get("useType")), login, decrypt(p.get("verificationCode")))) {
                    r = answer("N", "验证码错误");
                } else {
                    String name = decrypt(p.get("name"));
                    users.put(login, new String[]{pwd, name != null ? name : login});
                    r = answer("Y", "注册成功");
                }
                break;
            }
            case "um/info/retrievePassWord": {
                String login = decrypt(p.get("telphone")), pwd = decrypt(p.get("password"));
                if (login == null || !users.containsKey(login) || pwd == null || pwd.isEmpty()) {
                    r = answer("N", "该手机号未注册或密码为空");
                } else if (!useCode(decrypt(p.get("useType")), login, decrypt(p.get("verificationCode")))) {
                    r = answer("N", "验证码错误");
                } else {
                    users.get(login)[0] = pwd;
                    r = answer("Y", "密码已重置");
                }
                break;
            }
            case "file/uploadFile": {
                byte[] f = parts.get("file");
                if (f == null) {
                    r = answer("N", "未收到文件");
                    break;
                }
                String id = token(8);
                files.put(id, f);
                JSONObject info = new JSONObject().put("fileId", id).put("fileName", p.get("file.filename"))
                        .put("size", f.length).put("filePath", "file/download/" + id);
                r = answer("Y", "上传成功").put("returnData", new JSONArray().put(info).toString());
                break;
            }
            case "finger/fingerGenie": {
                // Voice analysis engine: plain stand-in telling what it received.
                byte[] f = parts.get("file");
                r = f == null ? answer("N", "未收到音频") : answer("Y", "").put("returnData", new JSONObject()
                        .put("size", f.length).put("duration", p.get("duration")).put("param", p.get("param")));
                break;
            }
            case "CardHelper/ImageTextConvert": {
                // Text recognition engine: plain stand-in describing the image it decoded.
                BufferedImage img = image(p.get("imageBase64"));
                r = img == null ? answer("N", "图片无法解析") : answer("Y", "").put("returnData", new JSONArray()
                        .put("type " + p.get("type")).put("image " + img.getWidth() + " x " + img.getHeight()));
                break;
            }
            case "apply/getOcrApplyInfo":
                r = user == null ? answer("N", "请先登录") : answer("Y", "").put("returnData",
                        new JSONObject().put("loginName", user).put("applyType", p.get("applyType")));
                break;
            case "login/appLogin/faceRecognitionVerification": {
                // Face comparison engine: plain stand-in accepting any decodable image of a known user.
                String login = first(p, "loginName", "username", "userName");
                String[] u = login == null ? null : users.get(login);
                r = u == null || image(first(p, "faceImage", "imageBase64", "image", "img")) == null
                        ? answer("N", "人脸比对失败")
                        : answer("Y", "").put("returnData", new JSONObject().put("userId", login)
                        .put("loginName", login).put("name", u[1]).put("telphone", login));
                break;
            }
            case "markstep/saveMarkstep":
                if (user == null) {
                    r = answer("N", "请先登录");
                } else {
                    int total = steps.merge(user, Integer.parseInt(p.getOrDefault("stepsNum", "0")), Integer::sum);
                    r = answer("Y", "").put("returnData", total);
                }
                break;
            case "mobile/dist/product/index.html":
                send(ex, 200, "text/html;charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<title>SAAS</title></head><body>" + (user == null ? "guest" : user) + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            case "logout":
                for (String v : cookieValues(ex.getRequestHeaders().getFirst("Cookie"))) {
                    sessions.remove(v);
                }
                r = answer("Y", "已退出");
                break;
            default:
                byte[] f = path.startsWith("file/download/") ? files.get(path.substring(14)) : null;
                if (f != null) {
                    send(ex, 200, "application/octet-stream", f);
                } else {
                    send(ex, 404, "application/json;charset=utf-8", answer("N", "not found: " + path).toString().getBytes(StandardCharsets.UTF_8));
                }
                return;
        }
        send(ex, 200, "application/json;charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject sendCode(String phone, String useType, boolean mustExist) throws Exception {
        if (phone == null || phone.isEmpty() || users.containsKey(phone) != mustExist) {
            return answer("N", mustExist ? "该手机号未注册" : "该手机号已注册");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(useType + ":" + phone, code);
        System.out.println("SMS to " + phone + ": verification code " + code);
        return answer("Y", "验证码已发送");
    }

    /** A code is good for one registration or password reset. */
    private boolean useCode(String useType, String phone, String code) {
        return code != null && codes.remove(useType + ":" + phone, code);
    }

    private String sessionUser(String cookie) {
        for (String v : cookieValues(cookie)) {
            if (sessions.containsKey(v)) {
                return sessions.get(v);
            }
        }
        return null;
    }

    private static String[] cookieValues(String cookie) {
        return cookie == null ? new String[0] : cookie.replaceAll("[^;=]+=\\s*([^;]*)", "$1").split(";\\s*");
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys) {
            if (p.get(k) != null) {
                return p.get(k);
            }
        }
        return null;
    }

    private static JSONObject answer(String flag, String message) throws Exception {
        return new JSONObject().put("resultFlag", flag).put("message", message);
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static BufferedImage image(String base64) {
        try {
            return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("desede/CBC/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(new DESedeKeySpec(KEY.getBytes())),
                new IvParameterSpec(IV.getBytes()));
        return c;
    }

    static String encrypt(String plain) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** Null when the value is missing or is not an encrypted text of the protocol. */
    static String decrypt(String text) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> parts) {
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part.substring(0, Math.max(h, 0)));
            if (h < 0 || !name.find()) {
                continue;
            }
            byte[] value = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher file = FILE.matcher(part.substring(0, h));
            if (file.find()) {
                parts.put(name.group(1), value);
                p.put(name.group(1) + ".filename", file.group(1));
                Matcher type = TYPE.matcher(part.substring(0, h));
                p.put(name.group(1) + ".type", type.find() ? type.group(1) : "");
            } else {
                p.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
