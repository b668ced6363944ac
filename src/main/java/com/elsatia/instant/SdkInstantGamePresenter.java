/*
 * Performs instant-game login. It shows loading and asks the remote source to sign in with the
 * given ID. On success it saves the account as current, closes the screens, shows a success toast
 * and reports the new user ID and token to the SDK callback; on failure it hides loading and shows
 * a tip.
 */
package com.elsatia.instant;

import com.elsatia.common.Global;
import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.data.remote.RemoteDataSourceCallback;

public class SdkInstantGamePresenter implements SdkInstantGameContract.Presenter {
    private SdkInstantGameContract.View _view;

    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;
    SdkInstantGamePresenter(LocalDataSource localDataSource, RemoteDataSource remoteDataSource){
        this._localDataSource = localDataSource;
        this._remoteDataSource = remoteDataSource;
    }
    @Override
    public void attachView(SdkInstantGameContract.View view) {
        this._view = view;
    }

    @Override
    public void doInstantGameLogin(String instantGameId) {
        // Both callback outcomes below hide loading again, whether the sign-in succeeds or fails.
        _view.showLoading();
        _remoteDataSource.signinWithInstantGame(instantGameId, new RemoteDataSourceCallback.ILoginCB() {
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

    /**
     * There is nothing to load on start, so the activity's call to it has no effect.
     */
    @Override
    public void start() {
    }
}
