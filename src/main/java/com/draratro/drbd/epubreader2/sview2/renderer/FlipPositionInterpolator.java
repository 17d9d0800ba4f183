/*
 * Performs an instant page move with no animation. setInitialPosition stores the start and goal
 * and marks the move pending. The next getPosition reports the goal as the current position and
 * marks the move completed at once. Duration and absolute positions are always 0, and the
 * Y-direction queries compare the stored start and goal.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

/**
 * ページ移動位置計算用クラス.
 * <p>
 * 可変アニメーション移動坐標計算指定用
 * <p>
 */
public class FlipPositionInterpolator implements IPositionInterpolator {
    private float startX;
    private float startY;
    private float goalX;
    private float goalY;

    private boolean bCompleted;
    private boolean bCanceled;

    /**
     * The interpolator starts out completed, so isCompleted is true before any move is set.
     */
    private FlipPositionInterpolator() {
        bCompleted = true;
        bCanceled = false;
    }

    /**
     * インスタンス生成.
     *
     * @return インスタンス
     */
    public static FlipPositionInterpolator newInstance() {
        return new FlipPositionInterpolator();
    }

    @Override
    public void cancel() {
        // This sets the canceled flag, but the next getPosition call clears it again.
        bCompleted = true;
        bCanceled = true;
    }

    @Override
    public float getDistanceY() {
        return goalY - startY;
    }

    @Override
    public boolean getPosition(long delta, IResult out) {
        // Delta is ignored: a single call always finishes the move and returns true.
        bCompleted = true;
        bCanceled = false;

        if (out != null) {
            // The current position is the goal, followed by the start pair and then the goal pair.
            out.onPosition(goalX, goalY, startX, startY, goalX, goalY);
        }

        return true;
    }

    @Override
    public boolean getPosition(int no, long delta, IResult out) {
        return this.getPosition(delta, out);
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void setInitialPosition(float[] start, float[] goal, long duration) {
        // Passes 0 for both absolute positions, and the five-argument form does not store them.
        this.setInitialPosition(start, goal, duration, 0, 0);
    }

    @Override
    public void setInitialPosition(float[] start, float[] goal, long duration, float startAbsPos) {
        ;
    }

    @Override
    public void setInitialPosition(float[] start, float[] goal, long duration, float startAbsPos,
                                   float goalAbsPos) {
        startX = start[0];
        startY = start[1];
        goalX = goal[0];
        goalY = goal[1];

        bCompleted = false;
        bCanceled = false;
    }

    @Override
    public float getStartAbsPos() {
        return 0.0f;
    }

    @Override
    public float getEndAbsPos() {
        return 0.0f;
    }

    @Override
    public float getStartY() {
        return startY;
    }

    @Override
    public float getGoalY() {
        return goalY;
    }

    @Override
    public boolean isDownward() {
        // Downward means goal Y is below start Y. With start 100 and goal 40 the difference is
        // -60, so the result is true. Equal values count as neither downward nor upward.
        return (getGoalY() - getStartY() < 0.0f);
    }

    @Override
    public boolean isUpward() {
        return (getGoalY() - getStartY() > 0.0f);
    }

    @Override
    public boolean isCompleted() {
        return bCompleted;
    }

    @Override
    public boolean isCanceled() {
        return bCanceled;
    }
}
