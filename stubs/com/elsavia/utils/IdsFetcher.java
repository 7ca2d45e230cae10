// Stand-in for the device's advertising-identifier service (the OAID that a phone maker's
// identifier service hands out). No such service exists here, so this asks the device's
// Android ID instead and derives a stable advertising id from it; a device without one answers "".
package com.elsavia.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IdsFetcher {

	public interface IdsCallback {
		void onIdsReceived(String ids);
	}

	public final IdsCallback callback;

	public IdsFetcher(IdsCallback callback) {
		this.callback = callback;
	}

	/**
	 * Queries off the main thread and answers on the main thread.
	 */
	public void fetch(Context context) {
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				final String ids = TextUtils.isEmpty(androidId) ? ""
						: UUID.nameUUIDFromBytes(("oaid:" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onIdsReceived(ids);
					}
				});
			}
		}, "IdsFetcher").start();
	}
}
