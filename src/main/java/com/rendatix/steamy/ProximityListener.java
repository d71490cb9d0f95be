/*
 * Callback interface through which three proximity readings are delivered.
 */
package com.rendatix.steamy;

public interface ProximityListener {

	public abstract void onProximityChanged(float x, float y, float z);

}
