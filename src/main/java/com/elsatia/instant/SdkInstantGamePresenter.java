package com.elsatia.instant;

import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;

public class SdkInstantGamePresenter implements SdkInstantGameContract.Presenter {
    private SdkInstantGameContract.View _view;

    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;
    SdkInstantGamePresenter(LocalDataSource localDataSource, RemoteDataSource remoteDataSource){
        this._localDataSource = localDataSource;
        this._remoteDataSource = remoteDataSource;
    }
    @Override
    public void attachView(SdkInstantGameContract.View view) {
        this._view = view;
    }

    @Override
    public void doInstantGameLogin(String instantGameId) {
        // Only shows the loading view; nothing here hides it again and the id is not used.
        _view.showLoading();
    }

    @Override
    public void start() {
    }
}
