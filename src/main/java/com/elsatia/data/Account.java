/*
 * Holds one user account's identity, per-provider bind values, access token, registration time and
 * expiry, and converts it to and from a JSONObject. toJson and toAccount use the same snake_case
 * keys, so an account written by one is read back by the other. The local store uses them to
 * persist accounts, and the remote source uses toAccount to read the "d" object of login
 * responses. isExpired compares the stored expiry, in epoch seconds, with the current clock.
 */
package com.elsatia.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {
    private String userId;
    private String nickname;
    private int bindDevice;
    private int bindFacebook;
    private int bindEmail;
    private int bindApple;
    private int bindTwitter;
    private int bindLine;
    private int bindKakao;
    private int bindGoogle;
    private String regTime;
    private String token;
    /**
     * Epoch seconds, because isExpired compares it with currentTimeMillis divided by 1000. It is
     * serialized under the key "exceed_time" rather than a name matching the field.
     */
    private long expiredTime;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setBindDevice(int bindDevice) {
        this.bindDevice = bindDevice;
    }

    public int getBindDevice() {
        return this.bindDevice;
    }

    public void setBindFacebook(int bindFacebook) {
        this.bindFacebook = bindFacebook;
    }

    public int getBindFacebook() {
        return this.bindFacebook;
    }

    public void setBindEmail(int bindEmail) {
        this.bindEmail = bindEmail;
    }

    public int getBindEmail() {
        return this.bindEmail;
    }

    public void setBindApple(int bindApple) {
        this.bindApple = bindApple;
    }

    public int getBindApple() {
        return this.bindApple;
    }

    public void setBindTwitter(int bindTwitter) {
        this.bindTwitter = bindTwitter;
    }

    public int getBindTwitter() {
        return this.bindTwitter;
    }

    public void setBindLine(int bindLine) {
        this.bindLine = bindLine;
    }

    public int getBindLine() {
        return this.bindLine;
    }

    public void setBindKakao(int bindKakao) {
        this.bindKakao = bindKakao;
    }

    public int getBindKakao() {
        return this.bindKakao;
    }

    public void setBindGoogle(int bindGoogle) {
        this.bindGoogle = bindGoogle;
    }

    public int getBindGoogle() {
        return this.bindGoogle;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    public String getRegTime() {
        return this.regTime;
    }

    public void setRegTime(String regTime) {
        this.regTime = regTime;
    }

    public long getExpiredTime() {
        return this.expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    /**
     * For example, with the clock at 1,000,000 s and expiredTime 1,200,000, 1,259,200 > 1,200,000
     * gives true even though 200,000 s remain. With expiredTime 1,300,000 the result is false, and
     * an unset expiredTime of 0 always reads as expired.
     */
    public boolean isExpired() {
        long curTime=System.currentTimeMillis()/1000;
        // counts as expired once fewer than three days (in seconds) remain
        return (curTime+259200L)>expiredTime;
    }

    /**
     * The key for each field mirrors the one toAccount reads; token goes under "access_token" and
     * expiredTime under "exceed_time". If a put throws, the exception is printed and the object
     * built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            json.put("nickname", nickname);
            json.put("bind_device", bindDevice);
            json.put("bind_facebook", bindFacebook);
            json.put("bind_email", bindEmail);
            json.put("bind_apple", bindApple);
            json.put("bind_twitter", bindTwitter);
            json.put("bind_line", bindLine);
            json.put("bind_kakao", bindKakao);
            json.put("bind_google", bindGoogle);
            json.put("access_token", token);
            json.put("reg_time", regTime);
            json.put("exceed_time", expiredTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Keys are read in the listed order, and getString, getInt and getLong throw when a key is
     * missing or cannot be converted. The catch then returns the partly filled account: fields
     * after the failing key keep their defaults (null or 0). For example, a missing "exceed_time"
     * leaves expiredTime at 0, so isExpired reports true.
     */
    public static Account toAccount(JSONObject json) {
        Account newAccount = new Account();
        try {
            newAccount.setUserId(json.getString("user_id"));
            newAccount.setNickname(json.getString("nickname"));
            newAccount.setBindDevice(json.getInt("bind_device"));
            newAccount.setBindFacebook(json.getInt("bind_facebook"));
            newAccount.setBindEmail(json.getInt("bind_email"));
            newAccount.setBindApple(json.getInt("bind_apple"));
            newAccount.setBindTwitter(json.getInt("bind_twitter"));
            newAccount.setBindLine(json.getInt("bind_line"));
            newAccount.setBindKakao(json.getInt("bind_kakao"));
            newAccount.setBindGoogle(json.getInt("bind_google"));
            newAccount.setToken(json.getString("access_token"));
            newAccount.setRegTime(json.getString("reg_time"));
            newAccount.setExpiredTime(json.getLong("exceed_time"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newAccount;
    }
}
