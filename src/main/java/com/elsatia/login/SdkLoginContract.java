/*
 * Pairs the login screen's view (tips, loading, closing all activities, opening registration or a
 * URL) with a presenter for Facebook login, email login and fetching a URL chosen by an int type.
 */
package com.elsatia.login;

import com.elsatia.common.BasePresenter;
import com.elsatia.common.BaseView;

public interface SdkLoginContract {

    interface View extends BaseView {

        void showTip(String msgId);

        void showLoading();

        void hideLoading();

        void finishAllActivity();

        void showRegist();

        void showUrl(String url);
    }

    interface Presenter extends BasePresenter<View> {

        void doFbLogin(String fbUserId, String fbNickname, int type, String deviceId);

        void doEmailLogin(String username, String password);

        void getUrl(int type);
    }
}
