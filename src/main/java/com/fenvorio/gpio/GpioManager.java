/*
 * Static wrapper over a JNI library that reads and sets GPIO pin states. The library loads in the
 * static initializer, so a missing library fails when the class is first used, before any method
 * runs.
 */
package com.fenvorio.gpio;

import android.util.Log;

public class GpioManager {

	private static final String TAG = "Gpio Manager";
	private static int gpio = 0;
	 
	static{
		Log.v(TAG,"Loading gpiolibrary_jni...");
		System.loadLibrary("gpiolibrary_jni");
	}
	
	public GpioManager() {
		Log.v(TAG, "Creating Gpio service");
	}
    
	private static native boolean JgetGpioState(int gpio);
	private static native int JsetGpioState(int gpio, int pinValue);
	
	public static boolean getGpioState(int gpio) {
		Log.v(TAG, "getGpioState");
		boolean state = JgetGpioState(gpio);
		Log.v(TAG, "STATE " +state);
		
		return state;
	}
	
	public static int setGpioState(int gpio, boolean state) {
		Log.v(TAG, "setGpioState");
		// true is sent to the native layer as 1 and false as 0.
		int pinValue = state ? 1 : 0;  
		GpioManager.gpio = gpio;
		// The native status is passed back to the caller.
		return JsetGpioState(GpioManager.gpio,pinValue);
	}	
}
