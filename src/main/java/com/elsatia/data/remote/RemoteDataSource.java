/*
 * Sends sign-in, sign-up, token refresh, account binding and Google purchase check requests as
 * JSON POSTs to paths under the configured server URL, and reports outcomes through callback
 * interfaces. Most request bodies carry app_id plus a sign, made by passing the app id, request
 * values and app key, concatenated, through Utility.md5encode. Email requests carry credentials in
 * a Basic Authorization header, and token-based requests carry a Bearer header. Requests are
 * enqueued on OkHttp, so each method returns at once and callbacks run on OkHttp's threads.
 * Login-type responses go through procLoginResult, which turns an HTTP 200 whose "c" is 0 into an
 * Account built from "d".
 */
package com.elsatia.data.remote;

import android.util.Base64;
import android.util.Log;

import com.elsatia.common.Config;
import com.elsatia.data.Account;
import com.elsatia.utils.Utility;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDataSource {
    /**
     * Media type for every request body this class sends.
     */
    private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private volatile static RemoteDataSource INSTANCE;
    private Config _config;

    private RemoteDataSource(Config config) {
        _config = config;
    }

    /**
     * Config from the first call that creates the instance is kept; Configs passed on later calls
     * are ignored, so the server URL, app id and app key are fixed for the process.
     */
    public static RemoteDataSource getInstance(Config config) {
        if (INSTANCE == null) {
            synchronized (RemoteDataSource.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RemoteDataSource(config);
                }
            }
        }

        return INSTANCE;
    }

    /**
     * A new client is built on each call with 10-second connect, write and read timeouts; no
     * client is kept in a field.
     */
    private OkHttpClient getHttpClient() {
        return new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).build();
    }

    /**
     * The sign is md5encode of appId + channelUserId + appKey in that order. For example, app id
     * "A", id "u1" and key "K" produce md5encode("Au1K"); changing the order or the parts changes
     * the sign.
     */
    public void signinWithGuest(String channelUserId, RemoteDataSourceCallback.ILoginCB cb) {
        String sign = Utility.md5encode(_config.getAppId() + channelUserId + _config.getAppKey());
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", _config.getAppId());
            body.put("channel_id", channelUserId);
            body.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient okHttpClient = getHttpClient();
        RequestBody requestBody = RequestBody.create(JSON, body.toString());
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(_config.getServerUrl() + "/overseas/signin/guest");
        reqBuilder.post(requestBody);
        Log.d("Freedom", "url: " + _config.getServerUrl() + "/overseas/signin/guest" + ", body: " + body.toString());
        // enqueue returns immediately. onFailure covers I/O errors, while onResponse receives
        // every HTTP status and leaves the decision to procLoginResult.
        okHttpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Free", "exception: " + e.getMessage());
                cb.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (response.body() != null) {
                    // string() consumes the body, so it is read once here and the text is passed
                    // on.
                    String resBody = response.body().string();
                    Log.d("Free", "code: " + code);
                    procLoginResult(code, resBody, cb);
                } else {
                    cb.onFailure();
                }
            }
        });
    }

    /**
     * The sign covers appId + facebookId + facebookNickname + appKey, in the same order the body
     * lists the fields.
     */
    public void signinWithFb(String facebookId, String facebookNickname, RemoteDataSourceCallback.ILoginCB cb) {
        String sign = Utility.md5encode(_config.getAppId() + facebookId + facebookNickname + _config.getAppKey());
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", _config.getAppId());
            body.put("facebook_id", facebookId);
            body.put("facebook_nickname", facebookNickname);
            body.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient okHttpClient = getHttpClient();
        RequestBody requestBody = RequestBody.create(JSON, body.toString());
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(_config.getServerUrl() + "/overseas/signin/fb");
        reqBuilder.post(requestBody);
        Log.d("Freedom", "url: " + _config.getServerUrl() + "/overseas/signin/fb" + ", body: " + body.toString());
        okHttpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Free", "exception: " + e.getMessage());
                cb.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (response.body() != null) {
                    String resBody = response.body().string();
                    Log.d("Free", "code: " + code);
                    procLoginResult(code, resBody, cb);
                } else {
                    cb.onFailure();
                }
            }
        });
    }

    /**
     * The password goes into the sign but not into the JSON body. Email and password instead
     * travel in the Authorization header as "Basic " plus Utility.b64encode of "email:password".
     */
    public void signinWithEmail(String email, String password, RemoteDataSourceCallback.ILoginCB cb) {
        String sign = Utility.md5encode(_config.getAppId() + email + password + _config.getAppKey());
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", _config.getAppId());
            body.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient okHttpClient = getHttpClient();
        RequestBody requestBody = RequestBody.create(JSON, body.toString());
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(_config.getServerUrl() + "/overseas/signin/email");
        reqBuilder.addHeader("Authorization", "Basic " + Utility.b64encode(email+":"+password));
        reqBuilder.post(requestBody);
        Log.d("Free", "url: " + _config.getServerUrl() + "/overseas/signin/email" + ", body: " + body.toString());
        okHttpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Free", "exception: " + e.getMessage());
                cb.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (response.body() != null) {
                    String resBody = response.body().string();
                    Log.d("Free", "code: " + code);
                    procLoginResult(code, resBody, cb);
                } else {
                    cb.onFailure();
                }
            }
        });
    }

    /**
     * Built like signinWithEmail apart from the path. The response is handled as a login, so a
     * successful sign-up delivers an Account.
     */
    public void signupWithEmail(String email, String password, RemoteDataSourceCallback.ILoginCB cb) {
        String sign = Utility.md5encode(_config.getAppId() + email + password + _config.getAppKey());
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", _config.getAppId());
            body.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient okHttpClient = getHttpClient();
        RequestBody requestBody = RequestBody.create(JSON, body.toString());
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(_config.getServerUrl() + "/overseas/signup/email");
        reqBuilder.addHeader("Authorization", "Basic " + Utility.b64encode(email+":"+password));
        reqBuilder.post(requestBody);
        Log.d("Free", "url: " + _config.getServerUrl() + "/overseas/signup/email" + ", body: " + body.toString());
        okHttpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Free", "exception: " + e.getMessage());
                cb.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (response.body() != null) {
                    String resBody = response.body().string();
                    Log.d("Free", "code: " + code);
                    procLoginResult(code, resBody, cb);
                } else {
                    cb.onFailure();
                }
            }
        });
    }

    /**
     * Sends an empty JSON object, "{}", so the Bearer token is the only input. The reply is parsed
     * as a login result, which means the new token arrives inside the returned Account.
     */
    public void refreshToken(String token, RemoteDataSourceCallback.ILoginCB cb) {
        JSONObject body = new JSONObject();

        OkHttpClient okHttpClient = getHttpClient();
        RequestBody requestBody = RequestBody.create(JSON, body.toString());
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(_config.getServerUrl() + "/overseas/refresh/token");
        reqBuilder.addHeader("Authorization", "Bearer " + token);
        reqBuilder.post(requestBody);
        Log.d("Free", "url: " + _config.getServerUrl() + "/overseas/refresh/token" + ", body: " + body.toString());
        okHttpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Free", "exception: " + e.getMessage());
                cb.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (response.body() != null) {
                    String resBody = response.body().string();
                    Log.d("Free", "code: " + code);
                    procLoginResult(code, resBody, cb);
                } else {
                    cb.onFailure();
                }
            }
        });
    }

    /**
     * Links a Facebook identity to the account behind the Bearer token. The sign is built like the
     * one in signinWithFb. Success carries no data and requires both HTTP 200 and "c" equal to 0.
     */
    public void bind(String token, String facebookId, String facebookNickname, RemoteDataSourceCallback.IBindCB cb) {
        String sign = Utility.md5encode(_config.getAppId() + facebookId + facebookNickname + _config.getAppKey());
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", _config.getAppId());
            body.put("facebook_id", facebookId);
            body.put("facebook_nickname", facebookNickname);
            body.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient okHttpClient = getHttpClient();
        RequestBody requestBody = RequestBody.create(JSON, body.toString());
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.addHeader("Authorization", "Bearer " + token);
        reqBuilder.url(_config.getServerUrl() + "/overseas/bind/fb");
        reqBuilder.post(requestBody);
        Log.d("Free", "url: " + _config.getServerUrl() + "/overseas/bind/fb" + ", body: " + body.toString());
        okHttpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Free", "exception: " + e.getMessage());
                cb.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (response.body() != null) {
                    String resBody = response.body().string();
                    Log.d("Free", "code: " + code + ", body: " + resBody);
                    if (code == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(resBody);
                            int errCode = jsonObject.getInt("c");
                            if (errCode == 0) {
                                cb.onSuccess();
                            } else {
                                cb.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            cb.onFailure();
                        }
                    } else {
                        cb.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Goes through the post helper with a null token, so no Authorization header is added. The
     * sign covers appId + instantGameId + appKey.
     */
    public void signinWithInstantGame(String instantGameId, RemoteDataSourceCallback.ILoginCB cb) {
        String sign = Utility.md5encode(_config.getAppId() + instantGameId + _config.getAppKey());
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", _config.getAppId());
            body.put("instant_game_id", instantGameId);
            body.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        post("/overseas/signin/instant", null, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Free", "exception: " + e.getMessage());
                cb.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                procLoginResult(response.code(), response.body().string(), cb);
            }
        });
    }

    /**
     * The sign covers appId + email + appKey, and the token is sent as a Bearer header through the
     * post helper.
     */
    public void bindEmail(String token, String email, RemoteDataSourceCallback.IBindCB cb) {
        String sign = Utility.md5encode(_config.getAppId() + email + _config.getAppKey());
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", _config.getAppId());
            body.put("email", email);
            body.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        post("/overseas/bind/email", token, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Free", "exception: " + e.getMessage());
                cb.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resBody = response.body().string();
                Log.d("Free", "code: " + response.code() + ", body: " + resBody);
                try {
                    // HTTP 200 with "c" equal to 0 is the only success path. Any other status, a
                    // non-zero code or a parse error falls through to the single onFailure below.
                    if (response.code() == 200 && new JSONObject(resBody).getInt("c") == 0) {
                        cb.onSuccess();
                        // Returning here keeps onFailure from also firing after onSuccess.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cb.onFailure();
            }
        });
    }

    /**
     * Shared by the instant-game and email-bind requests. It adds the Authorization header only
     * when a token is given, then enqueues the call on a fresh client with the caller's callback.
     */
    private void post(String path, String token, JSONObject body, Callback callback) {
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(_config.getServerUrl() + path);
        if (token != null) {
            reqBuilder.addHeader("Authorization", "Bearer " + token);
        }
        reqBuilder.post(RequestBody.create(JSON, body.toString()));
        Log.d("Free", "url: " + _config.getServerUrl() + path + ", body: " + body.toString());
        getHttpClient().newCall(reqBuilder.build()).enqueue(callback);
    }

    /**
     * A {"c":0,"d":{...}} reply with status 200 gives onSuccess with the account read from "d". A
     * non-zero "c" such as {"c":3}, any other status, or a missing "c" or "d" gives onFailure.
     * Because toAccount handles its own errors, a "d" missing some keys still gives onSuccess with
     * a partly filled Account.
     */
    private void procLoginResult(int code, String body, RemoteDataSourceCallback.ILoginCB cb) {
        if (code == 200) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                int errCode = jsonObject.getInt("c");
                if (errCode == 0) {
                    JSONObject dataObject = jsonObject.getJSONObject("d");
                    cb.onSuccess(Account.toAccount(dataObject));
                } else {
                    cb.onFailure();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                cb.onFailure();
            }
        } else {
            cb.onFailure();
        }
    }

    /**
     * Forwards a Google purchase to the server for checking, authenticated by a Bearer
     * accessToken. The original purchase JSON and the addition text are sent as Base64 with
     * NO_WRAP, so the strings carry no line breaks. The signature, customer, server and currency
     * values are sent unchanged.
     */
    public void postGoogleToServer(String accessToken, String userId, String sku, String customerId, String serverId,
                                   String addition, String currency, String googleOriginalJson, String googleSignature,
                                   RemoteDataSourceCallback.IPostToGoogleCB cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("app_id", _config.getAppId());
            body.put("user_id", userId);
            body.put("sku", sku);
            // getBytes() with no charset uses the platform default encoding before the Base64
            // step.
            body.put("google_original_json", Base64.encodeToString(googleOriginalJson.getBytes(), Base64.NO_WRAP));
            body.put("google_signature", googleSignature);
            body.put("customer_id", customerId);
            body.put("server_id", serverId);
            body.put("addition", Base64.encodeToString(addition.getBytes(), Base64.NO_WRAP));
            body.put("currency", currency);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient okHttpClient = getHttpClient();
        RequestBody requestBody = RequestBody.create(JSON, body.toString());
        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(_config.getServerUrl() + "/overseas/checkout/google");
        reqBuilder.addHeader("Authorization", "Bearer " + accessToken);
        reqBuilder.post(requestBody);
        Log.d("Free", "url: " + _config.getServerUrl() + "/overseas/checkout/google" + ", body: " + body.toString());
        okHttpClient.newCall(reqBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Free", "exception: " + e.getMessage());
                cb.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (response.body() != null) {
                    String resBody = response.body().string();
                    Log.d("Free", "code: " + code + ", body: " + resBody);
                    // On HTTP 200 with "c" equal to 0, the "sku" and "order" strings from "d" are
                    // passed to onSuccess.
                    if (code == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(resBody);
                            int errCode = jsonObject.getInt("c");
                            if (errCode == 0) {
                                JSONObject dataObj = jsonObject.getJSONObject("d");
                                cb.onSuccess(dataObj.getString("sku"), dataObj.getString("order"));
                            } else {
                                cb.onFail();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        cb.onFail();
                    }
                }
            }
        });
    }
}
