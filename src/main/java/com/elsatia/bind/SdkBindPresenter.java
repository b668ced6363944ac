/*
 * Drives Facebook binding for the logged-in account. The bound state is the stored account's
 * getBindFacebook() equal to 1. start shows the bound nickname. bind asks the view to start a
 * Facebook login only when the account is not yet bound. postBindInfo sends the Facebook id and
 * name with the account token. On success it stores the flag together with a prefixed nickname.
 */
package com.elsatia.bind;

import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.data.remote.RemoteDataSourceCallback;

public class SdkBindPresenter implements SdkBindContract.Presenter {

    private LocalDataSource _dataSource;
    private SdkBindContract.View _view;
    private RemoteDataSource _remoteDataSource;

    SdkBindPresenter(LocalDataSource dataSource, RemoteDataSource remoteDataSource) {
        this._dataSource = dataSource;
        this._remoteDataSource = remoteDataSource;
    }

    @Override
    public void attachView(SdkBindContract.View view) {
        this._view = view;
    }

    @Override
    public void start() {

        Account account = _dataSource.getCurLoginedAccount();

        // After a bind of the name Ann, the stored nickname is "Facebook: Ann", so later starts
        // show that text, while the onBind call right after binding shows "Ann".
        if (account != null && account.getBindFacebook() == 1) {

            _view.onBind(account.getNickname());
        }
    }

    @Override
    public void bind() {

        Account account = _dataSource.getCurLoginedAccount();
        // A null account does not pass this check, so it also reaches doFbLogin.
        if (account != null && account.getBindFacebook() == 1) {

            return;

        } else {

            _view.doFbLogin();
        }
    }

    @Override
    public void postBindInfo(String userId, final String nickname) {

        Account account = _dataSource.getCurLoginedAccount();
        // A login result for an account that is already bound is dropped silently, with no tip and
        // no request.
        if (account != null && account.getBindFacebook() == 1) {

            return;
        }
        // With no logged-in account there is no token to send, so only the failure tip is shown.
        if (account == null) {
            _view.showTip("sdk_bind_fail");
            return;
        }

        _view.showLoading();
        _remoteDataSource.bind(account.getToken(), userId, nickname, new RemoteDataSourceCallback.IBindCB() {

            @Override
            public void onSuccess() {
                _view.hideLoading();

                Account account = _dataSource.getCurLoginedAccount();
                account.setBindFacebook(1);
                // The stored nickname gets the "Facebook: " prefix, but the view is given the bare
                // name.
                account.setNickname("Facebook: " + nickname);

                _dataSource.saveCurLoginedAccount(account);
                _view.onBind(nickname);
            }

            @Override
            public void onFailure() {

                _view.hideLoading();
                _view.showTip("sdk_bind_fail");
            }
        });
    }
}
