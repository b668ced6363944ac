/*
 * Connects the history view to the local account store and the remote service. start pushes every
 * stored account to the view. doTokenLogin refreshes a chosen account's token remotely, and on
 * success stores the returned account as the current login and notifies the SDK callback.
 */
package com.elsatia.history;

import com.elsatia.common.Global;
import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.data.remote.RemoteDataSourceCallback;

public class SdkHistoryPresenter implements SdkHistoryContract.Presenter {
    private SdkHistoryContract.View _view;
    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;
    SdkHistoryPresenter(LocalDataSource localDataSource, RemoteDataSource remoteDataSource){
        this._localDataSource = localDataSource;
        this._remoteDataSource = remoteDataSource;
    }

    @Override
    public void attachView(SdkHistoryContract.View view) {
        this._view = view;
    }

    @Override
    public void start() {
        // Requires attachView to have been called first, since _view is only set there.
        _view.onLoad(_localDataSource.getAllAccounts());
    }

    @Override
    public void openLogin() {
        _view.showLogin();
    }

    @Override
    public void doTokenLogin(final Account account) {
        _view.showLoading();
        _remoteDataSource.refreshToken(account.getToken(), new RemoteDataSourceCallback.ILoginCB() {
            @Override
            public void onSuccess(final Account newAccount) {
                _view.hideLoading();
                // Saves the refreshed account before closing screens and reporting the user
                // change, so the stored login matches what the callback reports.
                _localDataSource.saveCurLoginedAccount(newAccount);
                _view.finishAllActivity();
                Global.getInstance().showToast("sdk_login_result_1");
                Global.getInstance().getSdkCB().onChangeUser(newAccount.getUserId(), newAccount.getToken());

            }

            @Override
            public void onFailure() {
                _view.hideLoading();
                _view.showTip("sdk_login_result_3");
            }
        });
    }
}
