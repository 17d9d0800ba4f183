/*
 * Animates a position from an initial point to a goal point over a duration, optionally with a
 * starting zoom and a goal angle. Callers poll getPosition with a tick and receive the values
 * through IResult.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

public interface IPositionInterpolator {

    void setInitialPosition(float[] initialP, float[] goalP, long duration);
    void setInitialPosition(float[] initialP, float[] goalP, long duration, float initialZoom);
    void setInitialPosition(float[] initialP, float[] goalP, long duration, float initialZoom, float goalAngle);
    boolean getPosition(long tick, IResult result);
    boolean getPosition(int direction, long tick, IResult result);
    boolean isDownward();
    boolean isUpward();
    boolean isCompleted();
    boolean isCanceled();
    void cancel();
    float getStartAbsPos();
    float getEndAbsPos();
    float getStartY();
    float getGoalY();
    float getDistanceY();
    long getDuration();

    /**
     * Receives one sampled frame: absolute and relative position, opacity, view angle, z and zoom
     * ratio.
     */
    interface IResult {
        void onPosition(float absPos, float relPos, float opacity, float viewAngle, float z, float zoomRatio);
    }
}
