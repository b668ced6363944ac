/*
 * Decides how to log in. It purges expired accounts, and if there is no current account it opens
 * the landing activity. Otherwise it shows a loading indicator and refreshes the stored token on
 * the server. Either server outcome shows a toast, shows the floating button and reports login
 * success to the host through SdkCB. The floating button is built once and opens the account
 * center when tapped.
 */
package com.elsatia;

import android.content.Intent;

import com.elsatia.center.SdkCenterActivity;
import com.elsatia.common.Config;
import com.elsatia.common.FloatCommonView;
import com.elsatia.common.Global;
import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.data.remote.RemoteDataSourceCallback;
import com.elsatia.main.SdkMainActivity;

class SdkLoginProcess {
    private FloatCommonView _floatWin;

    SdkLoginProcess() {

    }

    void doLogin() {
        final LocalDataSource localDataSource = LocalDataSource.getInstance(Global.getInstance().getRootActivity().getApplicationContext());
        final RemoteDataSource remoteDataSource = RemoteDataSource.getInstance(new Config(Global.getInstance().getRootActivity()));

        // check if local has data, can used
        // if it has, should show floating window and callback LoginSucess

        localDataSource.deleteExpiredAccount();
        // Expired accounts are removed first, so a stale one is never picked as the current login.
        final Account account = localDataSource.getCurLoginedAccount();

        // With no stored account the landing activity is opened on the UI thread, and this method
        // makes no SDK callback in this case.
        if(account == null) {
            // show landing ui
            Global.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Global.getInstance().getRootActivity().startActivity(
                        new Intent(Global.getInstance().getRootActivity(), SdkMainActivity.class));
                }
            });

        } else {
            // here need go webd server refreshtoken, if success then ok,
            // else just callback with old data
            Global.getInstance().showLoading();
            // Both outcomes end in onLoginSuccess. Success saves and reports the refreshed
            // account, while failure reports the stored account's old user id and token.
            remoteDataSource.refreshToken(account.getToken(), new RemoteDataSourceCallback.ILoginCB() {
                @Override
                public void onSuccess(final Account account) {
                    Global.getInstance().hideLoading();
                    localDataSource.saveCurLoginedAccount(account);
                    Global.getInstance().showToast("sdk_login_result_1");

                    Global.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFloatWindow();
                        }
                    });

                    // getSdkCB is called without a null check here, so init must have been given a
                    // non-null callback.
                    Global.getInstance().getSdkCB().onLoginSuccess(account.getUserId(), account.getToken());
                }

                @Override
                public void onFailure() {
                    Global.getInstance().hideLoading();
                    Global.getInstance().showToast("sdk_login_result_1");

                    Global.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFloatWindow();
                        }
                    });

                    // try use old data
                    Global.getInstance().getSdkCB().onLoginSuccess(account.getUserId(), account.getToken());
                }
            });
        }
    }

    private void showFloatWindow() {
        // Stops windows from stacking: the float window is created once per SdkLoginProcess and
        // kept for later logins.
        if(_floatWin != null) {return;}

        _floatWin = new FloatCommonView(Global.getInstance().getRootActivity(), new FloatCommonView.OnClick() {
            @Override
            public void click() {
                // The tap opens the account center activity on the UI thread.
                Global.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Global.getInstance().getRootActivity().startActivity(
                            new Intent(Global.getInstance().getRootActivity(), SdkCenterActivity.class));
                    }
                });
            }
        });
        _floatWin.show();
    }
}
