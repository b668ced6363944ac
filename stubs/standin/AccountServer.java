// Stand-in for the SDK's account server (the /overseas/* HTTP API RemoteDataSource talks to): in-memory, on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AccountServer {
    private final int _port;
    private final String _appId;
    private final String _appKey;
    private HttpServer _server;
    private int _userCounter = 100000;
    private int _orderCounter;
    private final Map<String, Acct> _byDevice = new HashMap<>();
    private final Map<String, Acct> _byFacebook = new HashMap<>();
    private final Map<String, Acct> _byEmail = new HashMap<>();
    private final Map<String, Acct> _byInstant = new HashMap<>();
    private final Map<String, Acct> _byToken = new HashMap<>();
    private final Map<String, JSONObject> _orders = new HashMap<>();

    private static final class Acct {
        String userId, nickname, token, regTime, facebookId, email, password;
        int bindDevice, bindFacebook, bindEmail;
        long exceedTime;
    }

    private static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    public AccountServer(int port, String appId, String appKey) {
        _port = port;
        _appId = appId;
        _appKey = appKey;
    }

    public void start() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", _port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public void stop() {
        if (_server != null) {
            _server.stop(0);
            _server = null;
        }
    }

    public synchronized int orderCount() {
        return _orders.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Refused(1, "POST only");
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = answer(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Authorization"), body);
            answer = new JSONObject().put("c", 0).put("d", data).toString();
        } catch (Refused e) {
            answer = refusal(e.code, e.getMessage());
        } catch (JSONException e) {
            answer = refusal(1, "bad request: " + e.getMessage());
        } catch (Exception e) {
            answer = refusal(9, "server error: " + e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private static String refusal(int code, String reason) {
        return "{\"c\":" + code + ",\"m\":" + JSONObject.quote(reason) + "}";
    }

    private synchronized JSONObject answer(String path, String auth, JSONObject body) throws JSONException {
        switch (path) {
            case "/overseas/signin/guest": {
                String deviceId = body.getString("channel_id");
                checkSign(body, deviceId);
                Acct acct = _byDevice.get(deviceId);
                if (acct == null) {
                    acct = newAccount(null);
                    acct.nickname = "Guest" + acct.userId;
                    acct.bindDevice = 1;
                    _byDevice.put(deviceId, acct);
                }
                return json(newToken(acct));
            }
            case "/overseas/signin/fb": {
                String fbId = body.getString("facebook_id"), fbName = body.getString("facebook_nickname");
                checkSign(body, fbId + fbName);
                Acct acct = _byFacebook.get(fbId);
                if (acct == null) {
                    acct = newAccount(fbName);
                    bindFacebook(acct, fbId);
                }
                return json(newToken(acct));
            }
            case "/overseas/signup/email": {
                String[] cred = basic(auth);
                checkSign(body, cred[0] + cred[1]);
                if (_byEmail.containsKey(cred[0])) throw new Refused(6, "email already used");
                Acct acct = newAccount(cred[0]);
                acct.email = cred[0];
                acct.password = cred[1];
                acct.bindEmail = 1;
                _byEmail.put(cred[0], acct);
                return json(newToken(acct));
            }
            case "/overseas/signin/email": {
                String[] cred = basic(auth);
                checkSign(body, cred[0] + cred[1]);
                Acct acct = _byEmail.get(cred[0]);
                if (acct == null) throw new Refused(7, "unknown email");
                if (!cred[1].equals(acct.password)) throw new Refused(7, "wrong password");
                return json(newToken(acct));
            }
            case "/overseas/refresh/token":
                return json(newToken(bearer(auth)));
            case "/overseas/bind/fb": {
                Acct acct = bearer(auth);
                String fbId = body.getString("facebook_id"), fbName = body.getString("facebook_nickname");
                checkSign(body, fbId + fbName);
                Acct owner = _byFacebook.get(fbId);
                if (owner != null && owner != acct) throw new Refused(6, "facebook id bound to another account");
                bindFacebook(acct, fbId);
                return json(acct);
            }
            case "/overseas/bind/email": {
                Acct acct = bearer(auth);
                String email = body.getString("email");
                checkSign(body, email);
                Acct owner = _byEmail.get(email);
                if (owner != null && owner != acct) throw new Refused(6, "email bound to another account");
                if (acct.email != null) _byEmail.remove(acct.email);
                acct.email = email;
                acct.bindEmail = 1;
                _byEmail.put(email, acct);
                return json(acct);
            }
            case "/overseas/signin/instant": {
                String instantId = body.getString("instant_game_id");
                checkSign(body, instantId);
                Acct acct = _byInstant.get(instantId);
                if (acct == null) {
                    acct = newAccount(null);
                    acct.nickname = "Player" + acct.userId;
                    _byInstant.put(instantId, acct);
                }
                return json(newToken(acct));
            }
            case "/overseas/checkout/google": {
                Acct acct = bearer(auth);
                if (!_appId.equals(body.getString("app_id"))) throw new Refused(2, "unknown app_id");
                if (!acct.userId.equals(body.getString("user_id"))) throw new Refused(4, "user_id does not match token");
                String sku = body.getString("sku");
                JSONObject purchase;
                try {
                    purchase = new JSONObject(new String(Base64.getDecoder().decode(body.getString("google_original_json")), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException | JSONException e) {
                    throw new Refused(8, "undecodable purchase data");
                }
                if (!sku.equals(purchase.optString("productId"))) throw new Refused(8, "purchase is not for " + sku);
                String orderId = "ORD" + (++_orderCounter);
                _orders.put(orderId, body);
                return new JSONObject().put("sku", sku).put("order", orderId);
            }
            default:
                throw new Refused(5, "unknown path " + path);
        }
    }

    private void checkSign(JSONObject body, String fields) throws JSONException {
        if (!_appId.equals(body.getString("app_id"))) throw new Refused(2, "unknown app_id");
        if (!md5(_appId + fields + _appKey).equals(body.getString("sign"))) throw new Refused(3, "bad sign");
    }

    private Acct bearer(String auth) {
        Acct acct = auth != null && auth.startsWith("Bearer ") ? _byToken.get(auth.substring(7).trim()) : null;
        if (acct == null) throw new Refused(4, "unknown token");
        return acct;
    }

    private static String[] basic(String auth) {
        try {
            String cred = new String(Base64.getMimeDecoder().decode(auth.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
            int colon = cred.indexOf(':');
            if (!auth.startsWith("Basic ") || colon < 0) throw new IllegalArgumentException();
            return new String[]{cred.substring(0, colon), cred.substring(colon + 1)};
        } catch (RuntimeException e) {
            throw new Refused(1, "bad Basic authorization");
        }
    }

    private Acct newAccount(String nickname) {
        Acct acct = new Acct();
        acct.userId = String.valueOf(++_userCounter);
        acct.nickname = nickname;
        acct.regTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return acct;
    }

    private void bindFacebook(Acct acct, String fbId) {
        if (acct.facebookId != null) _byFacebook.remove(acct.facebookId);
        acct.facebookId = fbId;
        acct.bindFacebook = 1;
        _byFacebook.put(fbId, acct);
    }

    private Acct newToken(Acct acct) {
        if (acct.token != null) _byToken.remove(acct.token);
        acct.token = UUID.randomUUID().toString();
        acct.exceedTime = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
        _byToken.put(acct.token, acct);
        return acct;
    }

    private static JSONObject json(Acct acct) throws JSONException {
        return new JSONObject().put("user_id", acct.userId).put("nickname", acct.nickname)
                .put("bind_device", acct.bindDevice).put("bind_facebook", acct.bindFacebook).put("bind_email", acct.bindEmail)
                .put("bind_apple", 0).put("bind_twitter", 0).put("bind_line", 0).put("bind_kakao", 0).put("bind_google", 0)
                .put("access_token", acct.token).put("reg_time", acct.regTime).put("exceed_time", acct.exceedTime);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
