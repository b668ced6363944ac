/*
 * Defines the calls between the history screen and its presenter. The view receives account lists
 * and navigation, loading and tip requests, while the presenter handles opening login and token
 * login.
 */
package com.elsatia.history;

import com.elsatia.common.BasePresenter;
import com.elsatia.common.BaseView;
import com.elsatia.data.Account;

import java.util.List;

public interface SdkHistoryContract {
    interface View extends BaseView {
        void onLoad(List<Account> allAccounts);
        void showLogin();
        void finishAllActivity();
        void hideLoading();
        void showLoading();
        void showTip(String tip);
    }

    interface Presenter extends BasePresenter<View> {
        void openLogin();
        void doTokenLogin(Account account);
    }
}
