/*
 * Pairs the email-binding view, which shows tips and loading and can close itself, with a
 * presenter given the address.
 */
package com.elsatia.bind;

import com.elsatia.common.BasePresenter;
import com.elsatia.common.BaseView;

public interface SdkBindEmailContract {

    interface View extends BaseView {

        void showTip(String msgId);

        void showLoading();

        void hideLoading();

        void closeView();
    }

    interface Presenter extends BasePresenter<View> {

        void doBindEmail(String email);
    }
}
