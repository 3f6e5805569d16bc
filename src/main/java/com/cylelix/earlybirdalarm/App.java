package com.cylelix.earlybirdalarm;

import android.app.Application;

/**
 * The application; models that are built without a context, such as AlarmInfo and the tracker,
 * reach it through get().
 */
public class App extends Application {
    private static App instance;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
