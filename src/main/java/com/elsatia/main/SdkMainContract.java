/*
 * Declares the package-private pair of interfaces through which the login screen and its presenter
 * talk: the presenter takes login and URL requests, and the view shows results, tips and loading
 * state.
 */
package com.elsatia.main;

import com.elsatia.common.BasePresenter;
import com.elsatia.common.BaseView;

public class SdkMainContract {
    interface Presenter extends BasePresenter<SdkMainContract.View> {
        void doEmailLogin(String name, String passwd);
        void doFbLogin(String id, String nickname, int type, String deviceId);
        void getUrl(int type);
        void doGuestLogin(String deviceId);
    }
    interface View extends BaseView {
        void showUrl(String url);
        void showTip(String tip_id);
        void showRegist();
        void showLoading();
        void hideLoading();
        void finishAllActivity();
    }
}
