/*
 * Turns accelerometer readings into shake callbacks. resume registers for the default
 * accelerometer at game rate, and pause unregisters. Each reading is compared with the one before
 * it, and a change above the threshold calls onShake on the listener, if one is set.
 */
package com.taltarix.wenjin.game;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇：监听加速度传感器，手机晃动时回调onShake
 */
public class ShakeListener implements SensorEventListener {

	/** 两次采样间加速度变化超过此值即为摇动 **/
	private static final float SHAKE_THRESHOLD = 12f;

	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private float lastX, lastY, lastZ;
	private boolean hasLast;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	/** 开始监听 **/
	public void resume() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			// Clearing hasLast makes the first reading after resume only a baseline, so a sample
			// from before the pause can never count as a shake.
			hasLast = false;
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/** 停止监听 **/
	public void pause() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The change is the sum of the absolute per-axis differences: going from (0, 9.8, 0) to
		// (10, 12.8, 0) gives 10 + 3 = 13, which is above 12, so it counts as a shake.
		boolean shaken = hasLast && Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ) > SHAKE_THRESHOLD;
		lastX = x;
		lastY = y;
		lastZ = z;
		hasLast = true;
		if (shaken && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		void onShake();
	}
}
