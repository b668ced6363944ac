/*
 * Singleton entry point for the host game. init stores the root activity and callback in the
 * shared Global, builds the login and purchase processes, and starts the billing bind. login, pay,
 * destroy and onActivityResult only forward to those processes, so init must run before any of
 * them.
 */
package com.elsatia;

import android.app.Activity;
import android.content.Intent;

import com.elsatia.common.Global;

public class Sdk {
    private static final Sdk instance = new Sdk();
    public static Sdk getInstance() {return instance;}

    private SdkLoginProcess _loginProcess;
    private SdkIapProcess _iapProcess;

    /**
     * cb 用于 Sdk 回调
     */
    public void init(Activity rootActivity, SdkCB cb) {
        Global.getInstance().setRootActivity(rootActivity);
        Global.getInstance().setSdkCB(cb);

        _loginProcess = new SdkLoginProcess();
        _iapProcess = new SdkIapProcess();
        _iapProcess.start();
    }

    /**
     * 登陆操作
     */
    public void login() {_loginProcess.doLogin();}

    /**
     * 支付操作
     */
    public void pay(String sku, String customerId, int merchid, String serverId, String addition) {
        _iapProcess.pay(sku, customerId, merchid, serverId, addition);
    }

    public void destroy() {
        _iapProcess.destroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are dropped here, so the purchase handlers can read extras without
        // their own null checks.
        if(data == null) {return;}
        _iapProcess.onActivityResult(requestCode,resultCode,data);
    }
}
