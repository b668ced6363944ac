/*
 * Validates registration input and signs the user up by email through the remote data source,
 * handling the result like a login: on success the account is stored locally, the activities
 * close, a toast shows and the SDK callback gets the user id and token. It also resolves agreement
 * URLs from a Config and hands them to the view.
 */
package com.elsatia.regist;

import com.elsatia.common.Config;
import com.elsatia.common.Global;
import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.data.remote.RemoteDataSourceCallback;
import com.elsatia.utils.Utility;

public class SdkRegistPresenter implements SdkRegistContract.Presenter {
    private SdkRegistContract.View _view;
    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;

    SdkRegistPresenter(LocalDataSource localDataSource
            , RemoteDataSource remoteDataSource){
        this._localDataSource = localDataSource;
        this._remoteDataSource = remoteDataSource;
    }
    @Override
    public void start(){

    }
    @Override
    public void attachView(SdkRegistContract.View view){
        this._view = view;
    }
    @Override
    public void getUrl(int type){
        Config config = new Config(Global.getInstance().getRootActivity());
        // Type 0 selects the user-agreement URL and any other value the privacy URL.
        _view.showUrl(type == 0 ? config.getUserAgreementUrl() : config.getPrivacyUrl());
    }
    @Override
    public void doEmailRegist(String name, String passwd){
        if(name.isEmpty() || !Utility.checkEmailFormat(name)) {
            _view.showTip("sdk_login_hint_username_ok1");
            return;
        }
        // The whole password must match: 1 to 32 letters, digits or underscores, so "abc_123"
        // passes while "abc-123" or a 33-character string fails.
        if(passwd.isEmpty() || !passwd.matches("[a-zA-Z0-9_]{1,32}")) {
            _view.showTip("sdk_login_hint_password_ok");
            return;
        }
        _view.showLoading();
        _remoteDataSource.signupWithEmail(name, passwd, new RemoteDataSourceCallback.ILoginCB() {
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
