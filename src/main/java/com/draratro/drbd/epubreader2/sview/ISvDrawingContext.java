/*
 * Declares the contract of the page drawing context. It has setters and getters for the EPUB
 * package, screen size, scale, CFI and tick, plus gesture entry points and the choice of page
 * transition and OMF renderer. It reports back through two listener types: ICallback, set with
 * setCallback, and IEventCallback, set with setEventCallback. It also extends IScaleContext for
 * pinch scaling and IDrawingContext for the base drawing calls.
 */
package com.draratro.drbd.epubreader2.sview;

import android.graphics.RectF;
import android.net.Uri;
import androidx.annotation.IntDef;
import android.view.MotionEvent;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.IPageRenderer;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.opf.IAudioElement;
import com.draratro.drbd.epubreader2.opf.ISpine;
import com.draratro.drbd.epubreader2.opf.ISvPage;
import com.draratro.drbd.epubreader2.renderer.IDrawingContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONObject;

public interface ISvDrawingContext extends IDrawingContext, IScaleContext {

    /**
     * Page turn styles that are grouped by the ChangeRequest annotation further down.
     */
    int kSlide = 0;
    int kPeel = 1;
    int kFlip = 2;

    /**
     * Operation directions; kBackward shares the value 2 with kFlip, so a bare int cannot tell the
     * two sets apart.
     */
    int kNone       = 0x00;
    int kForward    = 0x01;
    int kBackward   = 0x02;

    /**
     * Transition effects continue the numbering at 3, so they never equal kNone, kForward or
     * kBackward.
     */
    int kFade           = 0x03;
    int kOmfVertical    = 0x04;
    int kOmfHorizontal  = 0x05;

    /**
     * This IntDef has source retention, so lint checks ints marked PageTransitionEffect and
     * nothing of it remains at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {kFade, kOmfVertical, kOmfHorizontal})
    @interface PageTransitionEffect {
    }

    void frameChange(ISvPageData pd);

    void mark(ISpine spine, boolean mark);

    void mark(String cfi, boolean mark);

    ISvPageData getCurrentSvPageData();

    void onPause();

    void onResume();

    boolean onTap(float x, float y, ICallback callback);

    void initByDoubleTap(MotionEvent e);

    boolean isRequestResetRenderer();

    void setRequestResetRenderer(boolean requestResetRenderer);

    IPageDataFactory getPageDataFactory();

    /**
     * Listener for render requests, page turn completion by spine number, sound playback, page
     * changes and link taps.
     */
    interface ICallback {
        void requestRender();

        void onPageTurnCompleted(int spineNo);

        void playSound(IAudioElement audio);

        void stopSound(String spineID);

        void onPageChanged();

        void playSoundResume(IAudioElement audio, IRdkMediaPlayerManager.IStatus status);

        void playSoundAutoStart(IAudioElement audio);

        void onInternalLinkTapped(String progIRI);

        void onExternalLinkTapped(String url);
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({kSlide, kPeel, kFlip})
    @interface ChangeRequest {
    }

    /**
     * This call takes a renderer index, while ICallback.onPageTurnCompleted takes a spine number.
     */
    void postPageTurnCompleted(int rendererIndex);

    long getDuration();

    /**
     * getPage is overloaded to look up a page by spine id, by Uri or by page number.
     */
    ISvPage getPage(String spineId);

    ISvPage getPage(Uri waitSpine);

    ISvPage getPage(int pageNo);

    void jump(ISvPage currentSpine, IJumpLambda callback);

    /**
     * Each OMF renderer has a getter and an init method, and both return the concrete renderer
     * class.
     */
    SvOmfHorizontalRenderer getOmfHorizontalRenderer();

    SvOmfHorizontalRenderer initOmfHorizontalRenderer();

    SvOmfVerticalRenderer getOmfVerticalRenderer();

    SvOmfVerticalRenderer initOmfVerticalRenderer();

    /**
     * Result of jump: whether it moved, a CFI key and the page reached.
     */
    interface IJumpLambda {
        void onCompleted(boolean jumped, String cfikey, ISvPage spineAfterJump);
    }

    boolean canPeel();

    boolean updateSettings(IEpubSetting epubSetting);

    void setCurrentTick(long currentTick);

    /**
     * Lint limits the returned values to kFade, kOmfVertical and kOmfHorizontal; getPageOption
     * below returns a plain int.
     */
    @PageTransitionEffect
    int getPageTransitionEffect();

    int getPageOption();

    void setPageTransitionEffect(int pageTransitionEffect);

    void setOperationAttitude(int attitude);

    void setOperationDirection(int direction);

    void setupSpineList();

    String getCurrentCfi();

    void setEventCallback(IEventCallback callback);

    void requestRender();

    long getCurrentTick();

    boolean applyChangePageData(long currentTick);

    boolean applyInterpolatorValues();

    boolean applyPageTransitionEffect();

    int getDecidedOperationDirection();

    int getDecidedOperationAttitude();

    void applyOperation();

    void applyPageDirection();

    void setInterpolatorValues(float[] down, float[] now, long usePageFlip, int touch_event_horizontal, int operationDirection);

    void applyPosition();

    boolean isReady();

    boolean checkAppFlags(int viewSettingOfSpread);

    void onStop();

    boolean hasAnimation();

    void scroll(float distanceX, float distanceY);

    RectF getSystemTapArea();

    void forceUpdatePages();

    void setDown(float[] down);

    void setNow(float[] now);

    float[] getDown();

    float[] getNow();

    float[] getStartPos();

    float[] getGoalPos();

    int getMaxPageNumber();

    IPageRenderer.IOperation getOperation();

    void resetPosition();

    /**
     * Receives the same kinds of gestures as the context's own on* methods below, with the context
     * passed first.
     */
    interface IEventCallback {

        boolean onDown(ISvDrawingContext drawingContext, float e1x, float e1y);

        boolean onScrollUp(ISvDrawingContext drawingContext, float e1x, float e1y);

        boolean onFling(ISvDrawingContext drawingContext, float e1x, float e1y, float velocityX, float velocityY);

        boolean onScroll(ISvDrawingContext drawingContext, float distanceX, float distanceY);

        boolean onDoubleTap(ISvDrawingContext drawingContext, float x, float y);

        boolean onScaleBegin(ISvDrawingContext drawingContext, float x, float y, float scaleSpan);

        boolean onScaleEnd(ISvDrawingContext drawingContext, float x, float y, float scaleSpan);

        boolean onScale(ISvDrawingContext drawingContext, float x, float y, float scaleSpan);
    }

    void onSurfaceCreated();

    void initScreenSize(float width, float height);

    void setPageDirection(int rtl);

    float getScreenWidth();

    float getScreenHeight();

    void nextPosition(boolean forward);

    void shift(int decidedOperationFlag, boolean turnToRight);

    /**
     * The saved status is a JSONObject, the same type that restoreMediaPlayerStatus takes.
     */
    JSONObject saveMediaPlayerStatus();

    void restoreMediaPlayerStatus(JSONObject status);

    void setCallback(ICallback callback);

    void setCfi(String cfi);

    float getScale();

    void setEpubPackage(IEpubPackage epubPackage);

    void getTexCoord(float[] texCoord, int texCoordHandle);

    void resetTexCoord();

    /**
     * Gesture entry points without the context argument; compare them with the IEventCallback
     * methods above.
     */
    boolean onScroll(float distanceX, float distanceY);

    boolean onScrollUp(float e1x, float e1y);

    boolean onFling(float e1x, float e1y, float velocityX, float velocityY);

    boolean onDoubleTap(float e1x, float e1y);

    boolean onDown(float x, float y);

    boolean onScaleBegin(float x, float y, float scaleSpan);

    boolean onScaleEnd(float x, float y, float scaleSpan);

    boolean onScale(float x, float y, float scaleSpan);
}
