/*
 * Wraps or creates GL textures as TextureSource objects and, while the monitor flag is on,
 * registers each one with the application's object monitor. Both factory methods look up the
 * application through the context, skip registration when none is found, and still return the
 * texture.
 */
package com.draratro.drbd.epubreader2.sview2;

import monitor.MediaPlayerObjectMonitor;

import android.content.Context;
import android.graphics.Bitmap;

import com.draratro.drbd.epubreader2.IReaderApplication;

import app.gl.GlTexture;
import app.gl.TextureSource;

public class GLTextureManager {
	/**
	 * A constant true, so both factory methods always try to register.
	 */
	private static final boolean bMonitorTexture = true;	// [Debug]
	
	static public TextureSource createTexture(Context a_context, int a_iTextureId) {
		// アプリの初期化状況によっては、Applicationのインスタンスが
		// 存在しないことがあり、nullが返る可能性がある。そのため
		// Applicationに依存させないTextureSourceWrapperを生成する
		GlTexture tex = GlTexture.wrap(a_iTextureId);
		
		if(bMonitorTexture) {
			// memory monitor
			IReaderApplication app = getApplication(a_context);
			// The cast requires the object monitor to be a MediaPlayerObjectMonitor, or
			// ClassCastException is thrown.
			if(app != null) {
				((MediaPlayerObjectMonitor)app.getObjectMonitor()).register(tex);
			}
		}
		return tex;
	}
	
	/**
	 * Returns null for a null context or for an application context that is not an
	 * IReaderApplication.
	 */
	private static IReaderApplication getApplication(Context a_context) {
		IReaderApplication app = null;
		if(a_context != null && a_context.getApplicationContext() instanceof IReaderApplication) {
			app = (IReaderApplication)a_context.getApplicationContext(); 
		}
		return app;
	}
	
	/**
	 * Builds the texture from the given bitmap through GlTexture.create instead of wrapping an id.
	 */
	static public TextureSource createTexture(Context a_context, int a_iTextureId, Bitmap a_bitmap) {
		// アプリの初期化状況によっては、Applicationのインスタンスが
		// 存在しないことがあり、nullが返る可能性がある。そのため
		// Applicationに依存させないTextureSourceWrapperを生成する
		GlTexture tex = GlTexture.create(a_iTextureId, a_bitmap);
		
		if(bMonitorTexture) {
			// memory monitor
			IReaderApplication app = getApplication(a_context);
			if(app != null) {
				((MediaPlayerObjectMonitor)app.getObjectMonitor()).register(tex);
			}
		}
		return tex;
	}
}
