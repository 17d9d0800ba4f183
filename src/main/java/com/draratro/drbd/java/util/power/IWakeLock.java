package com.draratro.drbd.java.util.power;

/**
 * Keeps the device awake between acquire and release.
 */
public interface IWakeLock {
	void acquire();

	void release();
}
