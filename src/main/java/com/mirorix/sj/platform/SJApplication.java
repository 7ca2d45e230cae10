package com.mirorix.sj.platform;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.elsavia.api.CWSdk;
import com.mirorix.sj.log.Log;

/**
 * Hooks the Application lifecycle so the shared SJSDK and the ElsaVia SDK both receive app-level
 * create, attach, configuration and terminate events.
 */
public class SJApplication extends Application {

    private static final String TAG = "ElsaViaSDK";

    @Override
    public void onCreate() {
        super.onCreate();
        
        SJSDK.getInstance().onAppCreate(this);
        CWSdk.onApplicationCreate(this);

    }
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Log is initialised before SJSDK sees the base context, so SDK code running during attach
        // can already log.
        Log.init(base);
        SJSDK.getInstance().onAppAttachBaseContext(this, base);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SJSDK.getInstance().onAppConfigurationChanged(this, newConfig);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		SJSDK.getInstance().onTerminate();
		// Runs after SJSDK has terminated, so its shutdown can still log.
		Log.destory();
	}
}
