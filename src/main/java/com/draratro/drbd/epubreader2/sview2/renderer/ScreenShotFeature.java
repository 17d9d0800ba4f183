/*
 * Captures the current OpenGL frame into an Android Bitmap on request and passes it to a callback.
 * takeAScreenShot queues a task on the root renderer that stores the callback, raises a flag and
 * requests a render. process(w, h) does nothing until that flag is set; it then reads the
 * framebuffer, flips it vertically and corrects the channel order in an RGB_565 bitmap. After that
 * it recycles the earlier capture, stores the new one, clears the flag and calls the callback, and
 * close recycles the last capture.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import monitor.MediaPlayerObjectMonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.draratro.drbd.epubreader2.IReaderApplication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import logging.Logger2;

public class ScreenShotFeature implements IScreenShotFeature {
	private Context mContext;

	/**
	 * Latest capture, owned here until it is replaced by the next capture or released by close,
	 * both of which recycle it.
	 */
	private Bitmap mScreenShotBitmap;
	private IScreenShotCallback mScreenShotCallback;

	/**
	 * Set only by the task queued in takeAScreenShot, and cleared by process after one capture.
	 */
	private boolean bTakeAScreenShot;

	private IRootRenderer rootRenderer;

	/**
	 * Private, so newInstance is the only way to create an instance.
	 */
	private ScreenShotFeature(Context context, IRootRenderer rootRenderer) {
		mContext = context;
		this.rootRenderer = rootRenderer;
	}

	@Override
	public void close() {
		if (mScreenShotBitmap != null && !mScreenShotBitmap.isRecycled()) {
			Logger2.log(mScreenShotBitmap);
			mScreenShotBitmap.recycle();
			mScreenShotBitmap = null;
		}
	}

	@Override
	public void process(int w, int h) {
		if (!bTakeAScreenShot)
			return;

		// Reads the whole w×h framebuffer as RGBA bytes, 4 per pixel (w=1080, h=1920 gives
		// 8,294,400 bytes), and copies them into the bitmap with setPixels using offset (h*w)-w
		// and stride -w. That starts at the last array row and walks upward, turning GL's
		// bottom-up rows into top-down bitmap rows: with w=4 and h=3, bitmap row 0 comes from
		// indices 8–11 and row 2 from indices 0–3.
		Logger2.log();

		// Allocate the buffer
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(w * h * 4); // assuming
																		// 4
																		// bytes
																		// per
																		// pixel
		byteBuffer.order(ByteOrder.nativeOrder());

		// / Read the rendered content into the buffer
		GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, byteBuffer);

		// / Convert the buffer into an integer array for further processing
		int[] bgraBuffer = new int[w * h];
		// Each int holds one pixel's four bytes in native byte order, and red and blue are
		// exchanged further down.
		byteBuffer.asIntBuffer().get(bgraBuffer);

		// / Create a bitmap with the retrieved data
		Bitmap screenshotBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

		// /// > Watcher
		if (mContext.getApplicationContext() instanceof IReaderApplication) {
			((MediaPlayerObjectMonitor) ((IReaderApplication) mContext.getApplicationContext()).getObjectMonitor()).track(screenshotBitmap);
		}
		// /// < Watcher

		Logger2.log(screenshotBitmap);

		// / Set the pixels in the bitmap
		screenshotBitmap.setPixels(bgraBuffer, (h * w) - w, -w, 0, 0, w, h);

		// The RGB_565 bitmap is copied out to one short per pixel so the channels can be edited,
		// then copied back in.
		Logger2.log();
		int len = w * h;
		short[] data = new short[len];
		short tmp;
		ShortBuffer xstBuffer = ShortBuffer.wrap(data);
		Logger2.log();
		screenshotBitmap.copyPixelsToBuffer(xstBuffer);

		Logger2.log();
		// / Swap red and blue components
		for (int i = 0; i < len; i++) {
			tmp = data[i];
			// Moves bits 0–4 to bits 11–15 and bits 11–15 to bits 0–4, keeping the six green bits
			// 5–10, so 0xF800 becomes 0x001F. Masking with 0xf800 before the shift drops the sign
			// bits added when a negative short widens, so that case gives 0x1F.
			data[i] = (short) (((tmp & 0x1f) << 11) | (tmp & 0x7e0) | ((tmp & 0xf800) >> 11));
		}
		Logger2.log();
		// copyPixelsToBuffer left the position at the end, and rewinding lets copyPixelsFromBuffer
		// read from index 0.
		xstBuffer.rewind();
		Logger2.log();
		screenshotBitmap.copyPixelsFromBuffer(xstBuffer);


		// / Release the previous screenshot bitmap, if any
		Logger2.log(mScreenShotBitmap != null ? mScreenShotBitmap : "null");
		// Because the previous capture is recycled here, code holding a bitmap from an earlier
		// callback must be done with it before the next capture.
		if (mScreenShotBitmap != null && !mScreenShotBitmap.isRecycled()) {
			Logger2.log(mScreenShotBitmap);
			mScreenShotBitmap.recycle();
		} else {
			Logger2.log(mScreenShotBitmap);
		}

		// / Store the new screenshot bitmap
		mScreenShotBitmap = screenshotBitmap;

		// Cleared so later frames skip the capture until takeAScreenShot asks again; the callback
		// stays set until the next request replaces it.
		bTakeAScreenShot = false;
		
		if (mScreenShotCallback != null) {
			Logger2.log();
			mScreenShotCallback.onScreenShot(mScreenShotBitmap);
		}
		Logger2.log();
	}

	@Override
	public void takeAScreenShot(final IScreenShotCallback callback) {
		Logger2.log();
		// The callback and flag are set inside the queued task, just before the render request, so
		// a second call before a frame replaces the first callback.
		rootRenderer.queueEvent(new Runnable() {

			@Override
			public void run() {
				Logger2.log();

				setScreenShotCallback(callback);
				setTakeAScreenShot();
				
				/* GLESのrender()を一度動作させる、
				 * このメソッドが動作した後takeAScreenShotのフラグにより、スクリーンショットを得る */
				getRootRenderer().requestRender();
			}
		});
	}
	
	public static ScreenShotFeature newInstance(Context context, IRootRenderer rootRenderer) {
		return new ScreenShotFeature(context, rootRenderer);
	}

	private IRootRenderer getRootRenderer() {
		return rootRenderer;
	}

	private void setScreenShotCallback(IScreenShotCallback callback) {
		mScreenShotCallback = callback;
	}

	private void setTakeAScreenShot() {
		bTakeAScreenShot = true;
	}
}
