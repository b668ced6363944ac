/*
 * Pairs the instant-game screen (tips, loading, finishing all activities) with a presenter that
 * logs in with an instant game id.
 */
package com.elsatia.instant;

import com.elsatia.common.BasePresenter;
import com.elsatia.common.BaseView;

public interface SdkInstantGameContract {

    interface View extends BaseView {

        void showTip(String msgId);

        void showLoading();

        void hideLoading();

        void finishAllActivity();
    }

    interface Presenter extends BasePresenter<View> {

        void doInstantGameLogin(String instantGameId);
    }
}
