/*
 * Runs the SDK's application-start setup right after the base Application finishes its own
 * onCreate.
 */
package com.elsavia.api;

import android.app.Application;

/**
 * SDK的Application基类，在onCreate中初始化SDK
 */
public class CWApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CWSdk.onApplicationCreate(this);
    }
}
