/*
 * Static frame clock: syncFrame sleeps out what remains of a 1000/60 ms frame (truncated to 16 ms)
 * since currentTick, then records the new tick.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

class Tick {
	private static final float kFPS = 60.0f;
	private static long currentTick = Long.MIN_VALUE;
	
	public static long	getTick() {
		return System.currentTimeMillis();
	}

	public static long getCurrentTick() {
		return currentTick;
	}
	
	public static void	updateCurrentTick() {
		currentTick = getTick();
	}
	
	public static void syncFrame() {
		long needSleep = (long)(1000/kFPS) - (getTick() - currentTick);

		if(needSleep > 0) {
			try {
				// An interrupted sleep is ignored, and the tick is still updated below.
				Thread.sleep(needSleep);
			} catch (InterruptedException e) {
				
			}
		}
		Tick.updateCurrentTick();
	}
}
