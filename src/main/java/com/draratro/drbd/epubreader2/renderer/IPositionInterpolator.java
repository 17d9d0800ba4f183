/*
 * Contract for moving a point from a start to a goal over a duration, queried by elapsed time,
 * with each result delivered through IResult.
 */
package com.draratro.drbd.epubreader2.renderer;

public interface IPositionInterpolator {
	public void setInitialPosition(float[] initialPosition, float[] goalPosition, long duration);
	public boolean getPosition(long spentTime, IResult result);
	public boolean isCompleted();

	public static interface IResult {
		public void onPosition(float x,float y);
	}
}
