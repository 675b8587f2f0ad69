package com.wellelor.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wellelor.cloudscreensdk.auth.Digest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cloud-screen server, which can't be had here: a small HTTP server on 127.0.0.1
 * at a free port that answers each path the SDK calls in Server's envelope {code, msg, data}.
 * Sign-in and content do the real work on the AES-encoded values (Digest's key). Billing is a
 * plain stand-in that answers unpaid: an order is paid or failed only when a test's own call says
 * so, and nothing is ever bought. A test can have it answer the next calls with a body it gives.
 */
public class CloudServer {
    public static final byte[] APK = "stand-in APK for the update screen".getBytes(StandardCharsets.UTF_8);

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> downloads = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> collected = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> plays = new ArrayList<JSONObject>();
    private final Map<String, String> users = new HashMap<String, String>();
    private final Map<String, Integer> payStatus = new HashMap<String, Integer>();
    private final Deque<String> forced = new ArrayDeque<String>();
    private final HttpServer server;
    private int count;

    public CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The next calls, one each, get this body instead of their answer. */
    public synchronized void answerNext(int times, String body) {
        for (int i = 0; i < times; i++) {
            forced.add(body);
        }
    }

    /** Marks an order paid (1) or failed (2); only a test's own call does this. */
    public synchronized void setPayStatus(String orderNo, int status) {
        payStatus.put(orderNo, status);
    }

    static String envelope(int code, String msg, Object data) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        json.put("data", data);
        return json.toJSONString();
    }

    static String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Digest.KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** The fields of a url-encoded or multipart form, by the request's own Content-Type. */
    static Map<String, String> form(String type, String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        if (type != null && type.startsWith("application/json")) {
            return form;
        }
        if (type != null && type.startsWith("multipart/form-data")) {
            for (String part : body.split(Pattern.quote("--" + type.replaceFirst(".*boundary=", "")))) {
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head > 0 && name > 0) {
                    form.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, part.length() - 2));
                }
            }
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        requests.add(path);
        String answer;
        synchronized (this) {
            answer = forced.poll();
            if (answer == null) {
                try {
                    answer = answer(exchange, path, read(exchange.getRequestBody()));
                } catch (Exception e) {
                    answer = envelope(500, "bad request: " + e.getMessage(), null);
                }
            }
        }
        byte[] bytes = path.equals("apk/update.apk") ? APK : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.equals("404") ? 404 : 200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static String payPage(JSONObject pay) {
        return "<html><head><title>" + pay.getString("pname") + "</title></head><body>"
                + pay.getString("pname") + " " + pay.getString("price") + "</body></html>";
    }

    private String answer(HttpExchange exchange, String path, String body) throws Exception {
        String user = users.get(exchange.getRequestHeaders().getFirst("Authorization"));
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = form(type, body);
        if (path.startsWith("recordappdown/")) {
            downloads.add(path);
            return envelope(200, "", null);
        }
        if (path.startsWith("wechat_pay/payStr/")) {
            return payPage(JSON.parseObject(decrypt(path.substring(18)))).replace("</body>", " " + newOrder() + "</body>");
        }
        if (path.startsWith("sdk/getViewingRights") || path.startsWith("lianOu/getEquityPackage")) {
            if (type == null || !type.startsWith("application/json")) {
                return envelope(415, "JSON only", null);
            }
        }
        switch (path) {
            case "sdk/getToken": {
                String token = "token-" + (++count);
                users.put(token, decrypt(form.get("code")));
                JSONObject data = new JSONObject();
                data.put("token", token);
                return envelope(200, "ok", data);
            }
            case "sdk/getVideoURL": {
                String info = decrypt(form.get("urlData"));
                JSONObject play = new JSONObject();
                play.put("user", user);
                play.put("info", info);
                play.put("url", address() + "/play?info=" + URLEncoder.encode(info, "UTF-8"));
                plays.add(play);
                return envelope(200, "ok", play);
            }
            case "cloud/records/list": {
                JSONArray list = new JSONArray();
                for (JSONObject play : plays) {
                    if (user != null && user.equals(play.getString("user"))) {
                        list.add(play);
                    }
                }
                return envelope(200, "ok", list);
            }
            case "sdk/dataCollection":
                collected.add(decrypt(form.get("dataJson")));
                return envelope(200, "ok", null);
            case "sdk/test":
                return envelope(200, "ok", exchange.getRequestURI().getQuery().replaceFirst("^code=", ""));
            case "":
                return envelope(200, "", "");
            case "sdk/pay": {
                JSONObject pay = JSON.parseObject(decrypt(form.get("payStr")));
                String orderNo = newOrder();
                JSONObject data = new JSONObject();
                data.put("orderNo", orderNo);
                data.put("html", payPage(pay));
                return envelope(200, "ok", data);
            }
            case "sdk/payNew":
                return envelope(200, "ok", newOrder() + "_" + payPage(JSON.parseObject(decrypt(form.get("payStr")))));
            case "sdk/payStatus": {
                String orderNo = JSON.parseObject(decrypt(form.get("orderNoStr"))).getString("orderNo");
                JSONObject data = new JSONObject();
                data.put("orderNo", orderNo);
                data.put("payStatus", payStatus.containsKey(orderNo) ? payStatus.get(orderNo) : 0);
                return envelope(200, "ok", data);
            }
            case "sdk/getViewingRights":
                return envelope(200, "ok", JSON.parseObject("{\"rights\":[]}"));
            case "lianOu/getEquityPackage":
                return envelope(200, "ok", JSON.parseObject("{\"packages\":[]}"));
            case "lianOu/getOrder":
                return envelope(200, "ok", JSON.parseObject("{\"orders\":[]}"));
            case "apk/update.apk":
                return "";
            default:
                return "404";
        }
    }

    private String newOrder() {
        String orderNo = "NO" + (++count);
        payStatus.put(orderNo, 0);
        return orderNo;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
