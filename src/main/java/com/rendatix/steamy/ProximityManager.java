package com.rendatix.steamy;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Arrays;

/**
 * Hands each reading of the phone's proximity sensor to one ProximityListener, through the
 * SensorManager of FrozenWindowShow's context. A proximity reading may carry only the distance;
 * the values it lacks are given as 0.
 */
public class ProximityManager {

	private static ProximityListener listener;

	private static final SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			float[] values = Arrays.copyOf(event.values, 3);
			listener.onProximityChanged(values[0], values[1], values[2]);
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private static SensorManager sensorManager() {
		return (SensorManager) FrozenWindowShow.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	public static boolean isSupported() {
		return sensorManager().getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
	}

	/** Starting again replaces the listener rather than registering a second time. */
	public static void startListening(ProximityListener proximityListener) {
		stopListening();
		listener = proximityListener;
		SensorManager manager = sensorManager();
		manager.registerListener(sensorEventListener, manager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	public static void stopListening() {
		sensorManager().unregisterListener(sensorEventListener);
	}
}
