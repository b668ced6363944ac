/*
 * Callbacks for remote calls: login gives an Account, bind gives only success or failure, the
 * Google post gives user and order ids.
 */
package com.elsatia.data.remote;

import com.elsatia.data.Account;

public interface RemoteDataSourceCallback {

    interface ILoginCB {
        void onSuccess(Account account);

        void onFailure();
    }

    interface IBindCB {
        void onSuccess();

        void onFailure();
    }

    interface IPostToGoogleCB {
        void onSuccess(String userId, String orderId);

        void onFail();
    }
}
