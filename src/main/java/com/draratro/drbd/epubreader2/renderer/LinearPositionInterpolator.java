/*
 * Moves a 2D point at constant speed from a start position to a goal position. setInitialPosition
 * stores both arrays and the duration and clears the completion flag. Each getPosition call then
 * turns elapsed time into a fraction, clamps it to 0..1 and interpolates each axis, passing the
 * point to the callback. Once elapsed time reaches the duration, the completion flag stays set
 * until the next setInitialPosition.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.animation.TimeInterpolator;
import android.view.animation.LinearInterpolator;

import math.MathUtils2;

import logging.Logger2;

public class LinearPositionInterpolator implements IPositionInterpolator {
	private TimeInterpolator mInterpolator;
	private boolean bCompleted;
	private float mStartPosition[] = new float[] {0,0};
	private float mGoalPosition[] = new float[] {0,0};
	private long mDuration;

	private LinearPositionInterpolator(){
		mInterpolator = new LinearInterpolator();
	}

	public static LinearPositionInterpolator newInstance(){
		return new LinearPositionInterpolator();
	}

	@Override
	public boolean getPosition(long spentTime,IResult result){
		// Example: with duration 300 and spentTime 150, range is 0.5, and LinearInterpolator
		// returns it unchanged. With duration 0 and a positive spentTime, the float division gives
		// infinity, so the motion clamps to 1 and completes at once.
		float range = (float)spentTime / (float)mDuration;
		if(range>=1){
			range = 1;
			bCompleted = true;
		}
		if(range<=0){
			range = 0;
		}
		float intRange = mInterpolator.getInterpolation(range);
		float x = MathUtils2.lerp(mGoalPosition[0],mStartPosition[0],intRange,mStartPosition[0]);
		float y = MathUtils2.lerp(mGoalPosition[1],mStartPosition[1],intRange,mStartPosition[1]);
		Logger2.log(mStartPosition[0],mStartPosition[1],mGoalPosition[0],mGoalPosition[1],spentTime,intRange);
		// A null callback still advances the completion state, so this can serve as a pure "done
		// yet" query.
		if(result==null) return bCompleted;
		result.onPosition(x, y);
		return bCompleted;
	}

	@Override
	public boolean isCompleted() {
		return bCompleted;
	}

	@Override
	public void setInitialPosition(float[] initialPosition,float[] goalPosition, long duration) {
		// The arrays are kept by reference, not copied, so changing them after this call changes
		// the path.
		mStartPosition = initialPosition;
		mGoalPosition = goalPosition;
		mDuration = duration;
		bCompleted = false;
		Logger2.log(mStartPosition[0],mStartPosition[1],mGoalPosition[0],mGoalPosition[1],mDuration);
	}
}
