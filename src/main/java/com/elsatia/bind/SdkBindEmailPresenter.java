/*
 * Checks an email address and asks the remote data source to bind it under the current account's
 * token. On success it marks the stored account as email-bound. attachView must be called before
 * doBindEmail, because every path in it reports through _view.
 */
package com.elsatia.bind;

import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.data.remote.RemoteDataSourceCallback;
import com.elsatia.utils.Utility;

public class SdkBindEmailPresenter implements SdkBindEmailContract.Presenter {

    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;
    private SdkBindEmailContract.View _view;


    SdkBindEmailPresenter(LocalDataSource localDataSource, RemoteDataSource remoteDataSource) {
        _localDataSource = localDataSource;
        _remoteDataSource = remoteDataSource;
    }

    @Override
    public void attachView(SdkBindEmailContract.View view) {
        _view = view;
    }

    @Override
    public void start() {

    }

    @Override
    public void doBindEmail(String email) {

        // The email must not be null. Text that is empty or fails the format check gets a tip, and
        // no request is sent.
        if (email.isEmpty() || !Utility.checkEmailFormat(email)) {

            _view.showTip("sdk_bind_email_not_email");
            return;
        }

        // A token is needed for the request, so when no account is logged in only a failure tip is
        // shown.
        Account account = _localDataSource.getCurLoginedAccount();
        if (account == null) {
            _view.showTip("sdk_bind_fail");
            return;
        }
        // The loading dialog is shown before the request, and both callbacks hide it again.
        _view.showLoading();
        _remoteDataSource.bindEmail(account.getToken(), email, new RemoteDataSourceCallback.IBindCB() {
            @Override
            public void onSuccess() {
                _view.hideLoading();

                // The account is read from local storage again when the callback runs, then saved
                // with bindEmail set to 1 before the screen closes.
                Account account = _localDataSource.getCurLoginedAccount();
                account.setBindEmail(1);
                _localDataSource.saveCurLoginedAccount(account);
                _view.closeView();
            }

            @Override
            public void onFailure() {
                _view.hideLoading();
                _view.showTip("sdk_bind_fail");
            }
        });
    }
}
