package app.magnify;

import com.draratro.drbd.epubreader2.IMagnifySetting;

/**
 * The application's magnifier: a third of the view each way, near the bottom, at twice the size.
 */
public class MagnifySetting implements IMagnifySetting {

    @Override
    public float getMagnifyHeightRatio() {
        // Fraction of the view's height; the width uses the same third.
        return 1f / 3f;
    }

    @Override
    public float getMagnifyOffsetX() {
        return 0f;
    }

    @Override
    public float getMagnifyOffsetY() {
        // Vertical offset as a fraction; 0.9 keeps the window near the bottom.
        return 0.9f;
    }

    @Override
    public float getMagnifyWidthRatio() {
        return 1f / 3f;
    }

    @Override
    public float getZoomFactor() {
        return 2f;
    }
}
