package com.draratro.drbd.epubreader2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.draratro.drbd.epubreader2.media.RdkMediaControllerView;
import com.draratro.drbd.epubreader2.taparea.IEpubTapArea;
import com.draratro.drbd.epubreader2.taparea.IEpubTapAreaAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer over the page that holds a media controller for each audio area with controls. Tap
 * areas are in unscaled density-independent units; a controller sits where its area is shown,
 * shifted by the viewport offset and scaled by the page scale: left 100 with offset 20 at scale 2
 * is drawn at 160 times the density. During a pinch the whole layer follows the gesture.
 */
public class EpubOverlayUxView extends FrameLayout implements IEpubOverlayUxView {
    /**
     * Pixels per density-independent unit, read once here; sizes and positions below are unscaled
     * units times this.
     */
    private final float mDensity;
    private final List<IEpubTapAreaAudio> mAudioAreas = new ArrayList<>();
    private final List<RdkMediaControllerView> mControllers = new ArrayList<>();
    /**
     * Until the view reports a scale and offset, controllers sit at their area times the density.
     */
    private float mPageScaleFactor = 1.0f;
    private float mOffsetX;
    private float mOffsetY;
    /**
     * Controllers built for a later page start in the state last set by showMediaControllerViews.
     */
    private boolean bShowControllers = true;

    public EpubOverlayUxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setTapAreaList(IEpubPackage epubPackage, int pageIndex, List<IEpubTapArea> tapAreas) {
        // Detaches and removes the previous page's controllers first, so a null list leaves the
        // layer empty.
        resetAudioControlIndex();
        if (tapAreas == null) {
            return;
        }
        for (IEpubTapArea area : tapAreas) {
            // Only audio areas with controls get a controller; every other tap area is skipped.
            if (area instanceof IEpubTapAreaAudio && ((IEpubTapAreaAudio) area).hasControls()) {
                IEpubTapAreaAudio audio = (IEpubTapAreaAudio) area;
                RdkMediaControllerView controller = new RdkMediaControllerView(getContext());
                // INVISIBLE, not GONE, so a hidden controller is still measured and placed and can
                // be shown without a new layout.
                controller.setVisibility(bShowControllers ? View.VISIBLE : View.INVISIBLE);
                // Layout size is the unscaled area in pixels, e.g. 50 units wide at density 2
                // gives 100 px; the page scale is applied later as a view scale.
                addView(controller, new LayoutParams(
                        Math.round((audio.getRight() - audio.getLeft()) * mDensity),
                        Math.round((audio.getBottom() - audio.getTop()) * mDensity)));
                // The area keeps a reference to its controller until resetAudioControlIndex clears
                // it.
                audio.setAudioControllerView(controller);
                // mAudioAreas and mControllers run in parallel: index i of one pairs with index i
                // of the other, which layout and reset rely on.
                mAudioAreas.add(audio);
                mControllers.add(controller);
            }
        }
        // Places the new controllers at the current scale and offset at once.
        layoutControllers();
    }

    /**
     * Drops the controllers of the page shown before; the next tap area list builds new ones.
     */
    @Override
    public void resetAudioControlIndex() {
        for (int i = 0; i < mControllers.size(); i++) {
            // The area's reference is cleared before its view leaves the layer.
            mAudioAreas.get(i).setAudioControllerView(null);
            removeView(mControllers.get(i));
        }
        mAudioAreas.clear();
        mControllers.clear();
    }

    @Override
    public void showMediaControllerViews(boolean show) {
        // Kept so controllers created for a later page follow the same state.
        bShowControllers = show;
        for (RdkMediaControllerView controller : mControllers) {
            controller.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void setPageScaleFactor(float scaleFactor) {
        mPageScaleFactor = scaleFactor;
        layoutControllers();
    }

    @Override
    public void setPinchViewportOffset(float offsetX, float offsetY) {
        mOffsetX = offsetX;
        mOffsetY = offsetY;
        layoutControllers();
    }

    @Override
    public void onScaleBegin(IZoomScaleFactor factor) {
        // The layer scales around the gesture's pivot, so it follows the fingers.
        setPivotX(factor.getPivotX());
        setPivotY(factor.getPivotY());
    }

    @Override
    public void onScale(IZoomScaleFactor factor) {
        // The whole layer, controllers included, is scaled for the gesture on top of each
        // controller's own page scale.
        setScaleX(factor.getScale());
        setScaleY(factor.getScale());
    }

    /**
     * The zoom the gesture ended on arrives as a page scale and offset, which place the
     * controllers from then on.
     */
    @Override
    public void onScaleEnd(IZoomScaleFactor factor) {
        // Back to 1 so the gesture's zoom is not applied twice once the page scale takes over.
        setScaleX(1.0f);
        setScaleY(1.0f);
    }

    private void layoutControllers() {
        for (int i = 0; i < mControllers.size(); i++) {
            IEpubTapAreaAudio area = mAudioAreas.get(i);
            RdkMediaControllerView controller = mControllers.get(i);
            // Scaling grows the controller from its top-left corner, the point setX and setY
            // place; with the default centre pivot a scaled controller would drift off its area.
            controller.setPivotX(0);
            controller.setPivotY(0);
            controller.setScaleX(mPageScaleFactor);
            controller.setScaleY(mPageScaleFactor);
            // The offset is taken off in unscaled units before scaling; top 50 with offset 10 at
            // scale 1.5 and density 2 lands at 120 px.
            controller.setX((area.getLeft() - mOffsetX) * mPageScaleFactor * mDensity);
            controller.setY((area.getTop() - mOffsetY) * mPageScaleFactor * mDensity);
        }
        invalidate();
    }
}
