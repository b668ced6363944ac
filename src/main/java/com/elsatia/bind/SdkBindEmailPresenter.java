package com.elsatia.bind;

import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.utils.Utility;

public class SdkBindEmailPresenter implements SdkBindEmailContract.Presenter {

    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;
    private SdkBindEmailContract.View _view;


    SdkBindEmailPresenter(LocalDataSource localDataSource, RemoteDataSource remoteDataSource) {
        _localDataSource = localDataSource;
        _remoteDataSource = remoteDataSource;
    }

    @Override
    public void attachView(SdkBindEmailContract.View view) {
        _view = view;
    }

    @Override
    public void start() {

    }

    @Override
    public void doBindEmail(String email) {

        if (email.isEmpty() || !Utility.checkEmailFormat(email)) {

            _view.showTip("sdk_bind_email_not_email");
            return;
        }
    }
}
