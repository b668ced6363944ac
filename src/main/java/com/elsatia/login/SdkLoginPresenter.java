/*
 * Handles the login screen's actions. Facebook and email logins both show loading, call the remote
 * source and share the same outcome. On success the account is saved as current, all screens
 * close, a success toast shows and the SDK callback gets the user ID and token; on failure loading
 * hides and a tip shows.
 */
package com.elsatia.login;

import com.elsatia.common.Global;
import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.data.remote.RemoteDataSourceCallback;
import com.elsatia.utils.Utility;

public class SdkLoginPresenter implements SdkLoginContract.Presenter {
    private SdkLoginContract.View _view;

    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;
    SdkLoginPresenter(LocalDataSource localDataSource, RemoteDataSource remoteDataSource){
        this._localDataSource = localDataSource;
        this._remoteDataSource = remoteDataSource;
    }
    @Override
    public void attachView(SdkLoginContract.View view) {
        this._view = view;
    }

    @Override
    public void start() {
    }

    @Override
    public void doFbLogin(String fbUserId, String fbNickname, int type, String deviceId) {
        _view.showLoading();
        // The remote call receives the Facebook user ID and nickname.
        _remoteDataSource.signinWithFb(fbUserId, fbNickname, new RemoteDataSourceCallback.ILoginCB() {
            @Override
            public void onSuccess(Account account) {
                _view.hideLoading();
                _localDataSource.saveCurLoginedAccount(account);
                _view.finishAllActivity();
                Global.getInstance().showToast("sdk_login_result_1");
                Global.getInstance().getSdkCB().onChangeUser(account.getUserId(), account.getToken());
            }

            @Override
            public void onFailure() {
                _view.hideLoading();
                _view.showTip("sdk_login_result_3");
            }
        });
    }

    @Override
    public void doEmailLogin(String username, String password) {
        // Checks run in order and stop at the first failure, without any network call: empty
        // username, then email format, then empty password. For example, an empty username with an
        // empty password shows only the username tip.
        if (username.isEmpty()){
            _view.showTip("sdk_login_hint_username_ok");
            return;
        }
        else if (!Utility.checkEmailFormat(username)){
            _view.showTip("sdk_bind_email_not_email");
            return;
        }
        else if (password.isEmpty()) {
            _view.showTip("sdk_login_hint_password_ok");
            return;
        }
        // Loading is shown only after the input passes, so a validation tip never leaves a loading
        // state to hide.
        _view.showLoading();
        _remoteDataSource.signinWithEmail(username, password, new RemoteDataSourceCallback.ILoginCB() {
            @Override
            public void onSuccess(Account account) {
                _view.hideLoading();
                // Saving happens before finishAllActivity and the SDK callback, the same order as
                // the other login paths.
                _localDataSource.saveCurLoginedAccount(account);
                _view.finishAllActivity();
                Global.getInstance().showToast("sdk_login_result_1");
                Global.getInstance().getSdkCB().onChangeUser(account.getUserId(), account.getToken());

            }

            @Override
            public void onFailure() {
                _view.hideLoading();
                _view.showTip("sdk_login_result_3");
            }
        });
    }

    @Override
    public void getUrl(int type) {
    }
}
