/*
 * Callback through which an ad wrapper reports load success or failure.
 */
package com.cylelix.earlybirdalarm.ad;

public interface ResultListener {
    void onSucceeded();

    void onFailed();
}
