/*
 * Relays accelerometer readings to one AccelerometerListener held in static state. It does this
 * through a single SensorEventListener registered with the SensorManager from FrozenWindowShow's
 * context. startListening unregisters, stores the new listener, then registers at game-rate delay,
 * so each reading goes from the sensor service through onSensorChanged to the stored listener
 * until stopListening.
 */
package com.rendatix.steamy;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands each reading of the phone's accelerometer to one AccelerometerListener, through the
 * SensorManager of FrozenWindowShow's context.
 */
public class AccelerometerManager {

	/**
	 * Shared by every caller; set only in startListening and read on each sensor event.
	 */
	private static AccelerometerListener listener;

	/**
	 * One instance for the class's lifetime, so unregisterListener removes the same object that
	 * registerListener added.
	 */
	private static final SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// For TYPE_ACCELEROMETER, values 0, 1 and 2 are the x, y and z accelerations.
			listener.onAccelerationChanged(event.values[0], event.values[1], event.values[2]);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private static SensorManager sensorManager() {
		// Looked up on each call, so FrozenWindowShow.getContext() must already return a context
		// whenever any method here runs.
		return (SensorManager) FrozenWindowShow.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	public static boolean isSupported() {
		return sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	/** Starting again replaces the listener rather than registering a second time. */
	public static void startListening(AccelerometerListener accelerometerListener) {
		stopListening();
		listener = accelerometerListener;
		SensorManager manager = sensorManager();
		manager.registerListener(sensorEventListener, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public static void stopListening() {
		sensorManager().unregisterListener(sensorEventListener);
	}
}
