/*
 * Shows a magnifier on the OpenGL thread. openMagnify only sets a request flag and a focus point.
 * The next draw reads the current framebuffer into a texture, then keeps drawing it through
 * MagnifyProgram every frame until closeMagnify has been seen by draw. The boolean flags are set
 * by callers and consumed inside draw, so nothing appears or disappears until draw runs.
 */
package com.draratro.drbd.epubreader2.sview2;

import android.content.Context;
import android.opengl.GLES20;

import com.draratro.drbd.epubreader2.IMagnifySetting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MagnifyFeature implements
		IMagnifyFeature{

	private MagnifyProgram mMagnifyProgram;
	private int mMagnifyTextureName;

	private IMagnifySetting mMagnifySetting;

	/**
	 * bRequestInit and bCloseMagnify are one-shot requests cleared by draw; bShowMagnify stays set
	 * across frames while the magnifier is visible.
	 */
	private boolean bRequestInit;
	private boolean bCloseMagnify;
	private boolean bShowMagnify;

	private float mMagnifyFocusX;
	private float mMagnifyFocusY;

	/**
	 * The program is built and glGenTextures is called here, both of which need a current GL
	 * context, so construction must happen on the GL thread.
	 */
	private MagnifyFeature(Context context, IMagnifySetting magnifySetting) {
		mMagnifySetting = magnifySetting;

		mMagnifyProgram = MagnifyProgram.newInstance(context);

		// Create magnify texture.
		int temp[] = new int[] { -1 };
		GLES20.glGenTextures(1, temp, 0);
		mMagnifyTextureName = temp[0];

	}

	private void captureScreen(int width, int height) {
		// Four bytes per RGBA pixel; for example, a 1080x1920 surface needs 8,294,400 bytes on
		// each capture.
		ByteBuffer pixelBuffer = ByteBuffer.allocate(4 * width * height);
		pixelBuffer.order(ByteOrder.nativeOrder());

		// glReadPixels uses a bottom-left origin, so the texture's rows run bottom-up. That is why
		// draw flips the focus Y.
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// Bind Texture.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMagnifyTextureName);
		// Setup appropriate image-scale method when the image expands and
		// shrinks.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		// Setup extended settings when the image is extended outside of range.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE);
		// Setup image data.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width,
				height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
	}

	public static IMagnifyFeature newInstance(Context context, IMagnifySetting magnifySetting) {
		return new MagnifyFeature(context, magnifySetting);
	}

	@Override
	public void closeMagnify() {
		bCloseMagnify = true;
	}

	@Override
	public void draw(int width, int height) {
		// capture screen and show magnification view
		if (bRequestInit) {
			bRequestInit = false;
			captureScreen(width, height);
			bShowMagnify = true;
		}
		// close magnification view
		if (bCloseMagnify) {
			bCloseMagnify = false;
			bShowMagnify = false;
		}
		// if show magnification view
		if ( bShowMagnify ) {

			float zoomFactor = mMagnifySetting.getZoomFactor();
			float magnifyWidthRatio = mMagnifySetting.getMagnifyWidthRatio();
			float magnifyHeightRatio = mMagnifySetting.getMagnifyHeightRatio();
			float magnifyOffsetX = mMagnifySetting.getMagnifyOffsetX();
			float magnifyOffsetY = mMagnifySetting.getMagnifyOffsetY();

			// Adjust the magnifier to the screen's aspect ratio
			if (width > height) {
				magnifyHeightRatio *= ((float)width / (float)height);
			} else {
				magnifyWidthRatio *= ((float)height / (float)width);
			}

			// Y is given as 1 - focusY to match the bottom-up texture rows.
			mMagnifyProgram.draw(mMagnifyTextureName, mMagnifyFocusX, 1.0f - mMagnifyFocusY, zoomFactor,
					magnifyWidthRatio, magnifyHeightRatio, magnifyOffsetX, magnifyOffsetY);
		}
	}

	@Override
	public void openMagnify(float x, float y) {
		// If the magnifier is already showing, only the focus moves and the screen is not captured
		// again.
		if (!bShowMagnify) {
			bRequestInit = true;
		}
		setFocus(x, y);
	}

	@Override
	public void setFocus(final float x, final float y) {
		mMagnifyFocusX = x;
		mMagnifyFocusY = y;
	}

}
