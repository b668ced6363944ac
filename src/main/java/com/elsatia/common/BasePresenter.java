/*
 * A presenter over view type V, handed its view through attachView.
 */
package com.elsatia.common;

public interface BasePresenter<V> {
    void attachView(V view);

    void start();
}
