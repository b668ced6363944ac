/*
 * Pairs the registration screen's view (tips, loading, closing all activities, showing a URL) with
 * a presenter for email sign-up and fetching a URL by type.
 */
package com.elsatia.regist;

import com.elsatia.common.BasePresenter;
import com.elsatia.common.BaseView;

public interface SdkRegistContract {

    interface View extends BaseView {

        void showTip(String msgId);

        void showLoading();

        void hideLoading();

        void finishAllActivity();

        void showUrl(String url);
    }

    interface Presenter extends BasePresenter<View> {

        void doEmailRegist(String name, String passwd);

        void getUrl(int type);
    }
}
