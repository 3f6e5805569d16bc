/*
 * One ad provider: AdHelper calls initialize once, then forwards resume, pause and destroy, and
 * fades view.
 */
package com.cylelix.earlybirdalarm.ad.wrapper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cylelix.earlybirdalarm.ad.ResultListener;

public interface AdWrapper {
    void initialize(Activity activity, ViewGroup parent, ResultListener resultListener);

    void resume();

    void pause();

    void destroy();

    View view();
}
