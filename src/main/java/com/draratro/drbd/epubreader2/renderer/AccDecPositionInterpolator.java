/*
 * Animates a 2D point from a start position to a goal position over a fixed duration. A caller
 * arms it with setInitialPosition and then calls getPosition with the elapsed time. Each call
 * turns the time into a clamped fraction, shapes it with one of two cosine easing curves, hands
 * the point to the callback and reports the status to the ReaderApplication when the context
 * belongs to it.
 */
package com.draratro.drbd.epubreader2.renderer;

import android.animation.TimeInterpolator;
import android.content.Context;

import com.draratro.drbd.epubreader2.ReaderApplication;

import math.MathUtils2;

public class AccDecPositionInterpolator implements IPositionInterpolator {

  /**
   * positionBasedInterpolator
   */

  public static final int     kDec = 0;
  /**
   * Only kDec picks the ease-out curve; any other value picks the ease-in-out curve.
   */
  public static final int kAccDec = 1;

  private    TimeInterpolator mAccDecInterpolator; // cos function  [0,1] --> [0,1]
  private    TimeInterpolator mDecInterpolator;    // cos function  [0,1] --> [0,1]
  private           boolean bCompleted;            // true - done, false - in progress
  /**
   * Set when the time first passes the duration; the next call turns it into bCompleted, so the
   * clamped final position is delivered before completion is reported.
   */
  private           boolean bPreComp;
  private          float[] mStartPosition = new float[] { 0.0f, 0.0f };
  private          float[] mGoalPosition  = new float[] { 0.0f, 0.0f };
  private           long   mDuration;
  private Context mContext;
  private            int   mCurve;

  private AccDecPositionInterpolator(Context context) {
    mContext = context;
    mAccDecInterpolator = new AccDecInterpolator();
    mDecInterpolator = new DecInterpolator();
    bCompleted = true;
    bPreComp   = false;
  }

  public static AccDecPositionInterpolator newInstance(Context ctx) {
    return new AccDecPositionInterpolator(ctx);
  }
  
  @Override
  public boolean getPosition( long runningTime, IPositionInterpolator.IResult cb ) {
    if (!bCompleted && bPreComp) {
      bCompleted = true;
    } 
    if (null != mStartPosition && null != mGoalPosition) {
      // For example, a running time of 300 with a duration of 600 gives t = 0.5; 700 gives t > 1,
      // which is clamped to 1 and arms bPreComp.
      float t = (float)runningTime / mDuration;
      if (t > 1) {
        t = 1;
        bPreComp = true;
      }
      if (t < 0) t = 0;
      float v;
      if (kDec != mCurve) { 
        v = mAccDecInterpolator.getInterpolation(t);
      } else {
        v = mDecInterpolator.getInterpolation(t);
      } 
      float x = MathUtils2.interpolate( mGoalPosition[0]    , mStartPosition[0], v, mStartPosition[0] );
      float y = MathUtils2.interpolate( mGoalPosition[1]    , mStartPosition[1], v, mStartPosition[1] );
      if (null != cb) cb.onPosition(x, y);
      if (mContext != null && mContext.getApplicationContext() instanceof ReaderApplication) {
        ReaderApplication app = (ReaderApplication)mContext.getApplicationContext();
        app.onChangeInterpolatorStatus(bCompleted, t, x, y, mStartPosition[0], mStartPosition[1], mGoalPosition[0], mGoalPosition[1]);
      }
    } else {
      // Reached only when a null array was set: the run ends at once and reports t = 1 with zero
      // coordinates.
      bPreComp = true;
      bCompleted = true;
      if (mContext != null && mContext.getApplicationContext() instanceof ReaderApplication) {
        ReaderApplication app = (ReaderApplication)mContext.getApplicationContext();
        app.onChangeInterpolatorStatus(bCompleted, 1.0f, 0, 0, 0, 0, 0, 0);
      }
    }
    return   bCompleted;
  }

  @Override
  public boolean      isCompleted() { return bCompleted; }

  @Override
  public void setInitialPosition(float[] startPosition, float[] targetPosition, long duration) {
    setInitialPosition(startPosition, targetPosition, duration, kDec);
  }

  public void setInitialPosition( float[] startPosition, float[] targetPosition, long duration, int curve) {
    // The arrays are kept by reference, so later changes to them move the running animation.
    mStartPosition = startPosition;
    mGoalPosition  = targetPosition;
    mDuration      = duration;
    bCompleted     = false;
    bPreComp       = false;
    mCurve         = curve;
  }

  public static class AccDecInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float t) {
      // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, since cos runs from cos(pi) = -1 to cos(2pi) = 1; the
      // speed is lowest at both ends.
      return (float)(Math.cos((t + 1.0f) * Math.PI) / 2.0) + 0.5f;
    }
  }
  
  public static class DecInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float t) {
      // Maps 0 to cos(-pi/2) = 0 and 1 to cos(0) = 1, with 0.5 giving about 0.71, so the motion
      // starts fast and slows into the goal.
      return (float)Math.cos((t - 1.0f) * Math.PI * 0.5);
    }
  }
  

}
