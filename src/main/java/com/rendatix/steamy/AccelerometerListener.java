/*
 * Callback interface through which three-axis acceleration readings are delivered.
 */
package com.rendatix.steamy;

public interface AccelerometerListener {

	public abstract void onAccelerationChanged(float x, float y, float z);

}
