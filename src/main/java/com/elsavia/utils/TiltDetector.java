/*
 * Watches the accelerometer and calls onTilt when any axis passes the threshold, at most once per
 * interval. start must run before events arrive, and stop unregisters. The sensorManager field
 * doubles as the registered flag: it is non-null only while listening.
 */
package com.elsavia.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇检测：加速度超过阈值时回调onTilt，设备没有加速度传感器时回调onUnsupported
 */
public class TiltDetector implements SensorEventListener {

	/** 任一方向的加速度(m/s²)超过此值视为摇动 */
	public static final float SHAKE_THRESHOLD = 15f;
	/** 两次回调的最短间隔 */
	public static final long SHAKE_INTERVAL_MS = 1000;

	public Context context;
	public TiltListener listener;
	public SensorManager sensorManager;
	/**
	 * Wall-clock time of the last onTilt; it starts at zero, so the first shake always fires.
	 */
	public long lastShakeTime;

	public TiltDetector(Context context, TiltListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void start() {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			// Cleared so that a later stop does nothing, since no listener was registered.
			sensorManager = null;
			listener.onUnsupported();
			return;
		}
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = Math.abs(event.values[0]);
		float y = Math.abs(event.values[1]);
		float z = Math.abs(event.values[2]);
		if (x > SHAKE_THRESHOLD || y > SHAKE_THRESHOLD || z > SHAKE_THRESHOLD) {
			long now = System.currentTimeMillis();
			// Strictly greater: after a shake at t=4000, one at t=5000 is ignored (1000 is not >
			// 1000) and one at t=5001 fires.
			if (now - lastShakeTime > SHAKE_INTERVAL_MS) {
				lastShakeTime = now;
				listener.onTilt();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface TiltListener {
		void onTilt();

		void onUnsupported();
	}
}
