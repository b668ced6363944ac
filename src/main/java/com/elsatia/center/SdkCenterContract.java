/*
 * Pairs the user center's display and navigation callbacks with the presenter's two user actions.
 * The presenter chooses, and the view only shows or navigates.
 */
package com.elsatia.center;

import com.elsatia.common.BasePresenter;
import com.elsatia.common.BaseView;

public interface SdkCenterContract {

    interface View extends BaseView {

        void showTip(String msgId);

        void showUid(String uid);

        void showBind();

        void showHistory();

        void showLogin();

    }

    interface Presenter extends BasePresenter<View> {

        void bindUser();

        void changeUser();
    }
}
