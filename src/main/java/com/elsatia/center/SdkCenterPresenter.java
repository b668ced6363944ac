/*
 * Chooses what the user center shows and where its two buttons lead, using only the local account
 * data.
 */
package com.elsatia.center;

import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;

public class SdkCenterPresenter implements SdkCenterContract.Presenter {

    private LocalDataSource _dataSource;
    private SdkCenterContract.View _view;

    SdkCenterPresenter(LocalDataSource dataSource) {
        this._dataSource = dataSource;
    }

    @Override
    public void attachView(SdkCenterContract.View view) {
        this._view = view;
    }

    @Override
    public void start() {
        Account account = _dataSource.getCurLoginedAccount();
        if (null != account) {
            _view.showUid(account.getUserId());
        } else {
            // With no logged-in account, a single space is passed so the uid format string still
            // gets an argument.
            _view.showUid(" ");
        }
    }

    @Override
    public void changeUser() {

        // Two or more stored accounts open the history list. Zero or one go straight to login, so
        // one saved account gives a login screen.
        if (_dataSource.getAllAccounts().size() > 1) {

            _view.showHistory();
        } else {

            _view.showLogin();
        }
    }

    @Override
    public void bindUser() {

        // Binding needs a logged-in account. Without one, the user is sent to login.
        if(null != _dataSource.getCurLoginedAccount()) {
            _view.showBind();
        } else {
            _view.showLogin();
        }
    }
}
