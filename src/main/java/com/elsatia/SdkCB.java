package com.elsatia;

/**
 * Sdk 回调: the game's side of login and pay.
 */
public interface SdkCB {
    void onLoginSuccess(String user, String token);

    void onLoginFailure();

    /**
     * The new user and token arrive here rather than through onLoginSuccess.
     */
    void onChangeUser(String user, String token);

    void onPaySuccess(String sku, String order);

    /**
     * A failed payment reports only the sku; no order is given.
     */
    void onPayFailure(String sku);
}
