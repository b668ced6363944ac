/*
 * Carries out login for the main screen by three paths, Facebook, guest and email, each a call to
 * the remote data source with a callback. Every path shows loading first; on success it stores the
 * account locally, closes the activities, shows a toast and reports the user id and token to the
 * SDK callback, and on failure it hides loading and shows a failure tip. attachView must run
 * before any login call, since every path uses _view.
 */
package com.elsatia.main;

import com.elsatia.common.Global;
import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.data.remote.RemoteDataSourceCallback;
import com.elsatia.utils.Utility;

public class SdkMainPresenter implements SdkMainContract.Presenter {
    private SdkMainContract.View _view;
    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;

    SdkMainPresenter(LocalDataSource localDataSource
            , RemoteDataSource remoteDataSource) {
        this._localDataSource = localDataSource;
        this._remoteDataSource = remoteDataSource;
    }

    @Override
    public void start(){

    }

    @Override
    public void attachView(SdkMainContract.View view) {
        this._view = view;
    }
    @Override
    public void getUrl(int type){
    }
    @Override
    public void doFbLogin(String id, String nickname, int type, String deviceId) {
        _view.showLoading();
        _remoteDataSource.signinWithFb(id, nickname, new RemoteDataSourceCallback.ILoginCB() {
            @Override
            public void onSuccess(Account acc) {
                _view.hideLoading();
                // The account is stored locally before the activities close and before the SDK
                // callback hears of the user change.
                _localDataSource.saveCurLoginedAccount(acc);
                _view.finishAllActivity();
                Global.getInstance().showToast("sdk_login_result_1");
                Global.getInstance().getSdkCB().onChangeUser(acc.getUserId(), acc.getToken());
            }

            @Override
            public void onFailure() {
                _view.hideLoading();
                _view.showTip("sdk_login_result_3");
            }
        });
    }
    @Override
    public void doGuestLogin(String deviceId){
        _view.showLoading();
        // The device id is the only credential sent for a guest sign-in.
        _remoteDataSource.signinWithGuest(deviceId, new RemoteDataSourceCallback.ILoginCB() {
            @Override
            public void onSuccess(Account acc) {
                _view.hideLoading();
                _localDataSource.saveCurLoginedAccount(acc);
                _view.finishAllActivity();
                Global.getInstance().showToast("sdk_login_result_1");
                Global.getInstance().getSdkCB().onChangeUser(acc.getUserId(), acc.getToken());
            }

            @Override
            public void onFailure() {
                _view.hideLoading();
                _view.showTip("sdk_login_result_3");
            }
        });
    }

    @Override
    public void doEmailLogin(String name, String passwd) {
        if (name.isEmpty()) {
            _view.showTip("sdk_login_hint_username_ok");
            return;
        }
        if (!Utility.checkEmailFormat(name)) {
            _view.showTip("sdk_bind_email_not_email");
            return;
        }
        if (passwd.isEmpty()) {
            _view.showTip("sdk_login_hint_password_ok");
            return;
        }
        _view.showLoading();
        _remoteDataSource.signinWithEmail(name, passwd, new RemoteDataSourceCallback.ILoginCB() {
            @Override
            public void onSuccess(Account acc) {
                _view.hideLoading();
                _localDataSource.saveCurLoginedAccount(acc);
                _view.finishAllActivity();
                Global.getInstance().showToast("sdk_login_result_1");
                Global.getInstance().getSdkCB().onChangeUser(acc.getUserId(), acc.getToken());
            }

            @Override
            public void onFailure() {
                _view.hideLoading();
                _view.showTip("sdk_login_result_3");
            }
        });
    }
}
