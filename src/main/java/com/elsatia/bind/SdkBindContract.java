/*
 * Pairs the bind screen's view, which shows tips, loading and a Facebook login, with a presenter
 * taking a user id and nickname.
 */
package com.elsatia.bind;

import com.elsatia.common.BasePresenter;
import com.elsatia.common.BaseView;

public interface SdkBindContract {

    interface View extends BaseView {

        void showTip(String msgId);

        void showLoading();

        void hideLoading();

        void doFbLogin();

        void onBind(String name);
    }

    interface Presenter extends BasePresenter<View> {

        void bind();

        void postBindInfo(String userId, String nickname);
    }
}
