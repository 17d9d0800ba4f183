/*
 * Reaches an XWalkView's private internals by reflection to get its texture view, content view
 * core and render coordinates, and to read the core's selection and insertion flags. initObject
 * walks one chain: the bridge, its content, the render view and texture view, then the core, its
 * flag fields and its render coordinates. Along the way it disables the core's action mode on
 * select and its paste popup. It also installs a listener that forwards selection events to
 * whichever IXvSelectionListener is set at that moment. A failed step ends the chain, so later
 * fields stay null and their getters give null or false.
 */
package com.draratro.drbd.epubreader2;

import android.util.Log;
import android.view.TextureView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.RenderCoordinates;
import org.xwalk.core.XWalkView;

/**
 * Reaches the internals of an XWalkView by reflection to expose its texture view,
 * render coordinates and selection state, and to receive selection events.
 */
class XvInternal implements IXvInternal  {

	/**
	 * Private, so instances come only from newInstance; all reflective lookups run once, here.
	 */
	private XvInternal(XWalkView xwalkView){
		initObject(xwalkView);
	}

	/**
	 * Handles to the core's private booleans; null when the lookup stopped before reaching them.
	 */
	private Field mContentViewCoreHasSelection;
	private Field mContentViewCoreHasInsertion;

	private TextureView mTextureView;
	private ContentViewCore mContentViewCore;
	private RenderCoordinates mRenderCoordinates;

	/**
	 * Read at each event; while null, events are dropped.
	 */
	private IXvSelectionListener mSelectionListener;

	private void initObject(XWalkView xWalkView){
		try {
			// getBridge is declared on XWalkView's parent class; the null parameter list selects
			// the no-argument method.
			Method getBridge = xWalkView.getClass().getSuperclass()
					.getDeclaredMethod("getBridge",null);
			getBridge.setAccessible(true);
			Object xwBridge =getBridge.invoke(xWalkView, null);
			Log.d("Debug", "xwBridge class: " + xwBridge.getClass().getName());
			Log.d("Debug", "xwBridge superclass: " + xwBridge.getClass().getSuperclass().getName());

			// This block only logs where mContent lives, and the lookup below always uses the
			// bridge's superclass. A failure inside the fallback escapes to the outer catches and
			// ends the whole lookup.
			try {
				Field mContent_in_bridge = xwBridge.getClass().getDeclaredField("mContent");
				mContent_in_bridge.setAccessible(true);
				Object content = mContent_in_bridge.get(xwBridge);
				if (content == null) {
					Log.e("Debug", "mContent in XWalkViewBridge is null");
				} else {
					Log.d("Debug", "mContent in XWalkViewBridge: " + content);
				}
			} catch (NoSuchFieldException e) {
				Log.e("Debug", "NoSuchFieldException in XWalkViewBridge: " + e.getMessage());
				// 如果不存在mContent，可以检查父类
				Field mContent_in_internal = xwBridge.getClass().getSuperclass()
						.getDeclaredField("mContent");
				mContent_in_internal.setAccessible(true);
				Object content = mContent_in_internal.get(xwBridge);
				if (content == null) {
					Log.e("Debug", "mContent in XWalkViewInternal is null");
				} else {
					Log.d("Debug", "mContent in XWalkViewInternal: " + content);
				}
			} catch (IllegalAccessException e) {
				Log.e("Debug", "IllegalAccessException: Cannot access mContent");
			}
			Field mContent = xwBridge.getClass().getSuperclass().getDeclaredField("mContent");

			mContent.setAccessible(true);
			Object pConten = mContent.get(xwBridge);
			Field mRenderView = pConten.getClass().getDeclaredField("mContentViewRenderView");
			mRenderView.setAccessible(true);
			Object renderView = mRenderView.get(pConten);
			// The texture view field is declared on the render view's superclass.
			Field mTextureViews = renderView.getClass().getSuperclass().getDeclaredField("mTextureView");
			mTextureViews.setAccessible(true);
			Object textureView = mTextureViews.get(renderView);

			// A value of another type leaves the texture view null, but the lookup continues.
			if(textureView instanceof TextureView){
				mTextureView = (TextureView) textureView;
			}

			//mContentViewCore的对象值
			Field mContentViewCore_in_contentview = pConten.getClass()
					.getDeclaredField("mContentViewCore");
			mContentViewCore_in_contentview.setAccessible(true);
			Object contentViewCore = mContentViewCore_in_contentview.get(pConten);
			if(contentViewCore instanceof ContentViewCore){
				mContentViewCore = (ContentViewCore) contentViewCore;
			} else {
				// Without a core, the flag handles, settings, listener and render coordinates all
				// stay unset.
				return;
			}

			// The content view core was resolved above; otherwise the lookup has already
			// stopped.
			mContentViewCoreHasSelection =mContentViewCore.getClass()
					.getDeclaredField("mHasSelection");
			mContentViewCoreHasSelection.setAccessible(true);
			mContentViewCoreHasInsertion = mContentViewCore.getClass()
					.getDeclaredField("mHasInsertion");
			mContentViewCoreHasInsertion.setAccessible(true);

            // The settings object is reached through the class, so these changes affect every
            // content view core, not just this one.
            ContentViewCore.SskwvSettings mSskwvSettings = ContentViewCore.mSskwvSettings;
            mSskwvSettings.enableActionModeOnSelect = false;
            mSskwvSettings.enableShowPastePopup = false;

			//覆盖Listener
			mContentViewCore.setSelectionEventListener(new ContentViewCore.ISelectionEventListener() {
				@Override
				public void onSelectionChanged(String selection) {
					if(XvInternal.getSelectionListener(XvInternal.this) != null){
                        XvInternal.getSelectionListener(XvInternal.this).onSelectionChanged(selection);
                    }
				}

				@Override
				public void onSelectionEvent(int eventType, float left, float top) {
					if(XvInternal.getSelectionListener(XvInternal.this) != null){
                        XvInternal.getSelectionListener(XvInternal.this).onSelectionEvent(eventType,left,top);
                    }
				}
			});

			Field mRenderCoordinates = mContentViewCore.getClass().getDeclaredField("mRenderCoordinates");
			mRenderCoordinates.setAccessible(true);
            this.mRenderCoordinates = (RenderCoordinates) mRenderCoordinates.get(mContentViewCore);
        } catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
	public static XvInternal newInstance(XWalkView xwalkView){
		return new XvInternal(xwalkView);
	}

	@Override
	public RenderCoordinates getRenderCoordinates()  {
		// Null when the lookup ended before its last step.
		if( null == mRenderCoordinates){
			return null;
		} else {
            return mRenderCoordinates;
        }
	}

	@Override
	public TextureView getTextureView() {
		if( null == mTextureView){
			return null;
		} else {
            return mTextureView;
        }
	}

	@Override
	public boolean hasInsertion() {
		// Reads the core's live flag on each call, and gives false when the field was never
		// resolved or cannot be read.
		if(null != mContentViewCoreHasInsertion){
			try {
				return mContentViewCoreHasInsertion.getBoolean(mContentViewCore);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean hasSelection() {
		if(null != mContentViewCoreHasSelection){
			try {
				return mContentViewCoreHasSelection.getBoolean(mContentViewCore);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean isSelectorActivated() {
		// True while either a selection or an insertion is present.
		return hasSelection() || hasInsertion();
	}
	
	@Override
	public void setSelectionListener(IXvSelectionListener listener) {
		// Passing null detaches the listener, so the forwarded callbacks then do nothing.
		mSelectionListener = listener;
	}
	
	/**
	 * Returns a readable name for a selection event type.
	 */
	public static String selectionEventString(int selectionType){
		// Codes 0 to 8 map to names; any other code, such as 9 or -1, gives "out_of_range".
		String result = "out_of_range";
		switch(selectionType){
			case 0: result = "kSelectionShown"; break;
			case 1: result = "kSelectionCleared"; break;
			case 2: result = "kSelectionDragStarted"; break;
			case 3: result = "kSelectionDragStopped"; break;
			case 4: result = "kInsertionShown"; break;
			case 5: result = "kInsertionMoved"; break;
			case 6: result = "kInsertionTapped"; break;
			case 7: result = "kInsertionCleared"; break;
			case 8: result = "kInsertionDragStarted"; break;

		}
		return result;
	}

	/**
	 * Static accessor the anonymous listener uses to read the current listener.
	 */
	public static IXvSelectionListener getSelectionListener(XvInternal sskwvi) {
		return sskwvi.mSelectionListener;
	}
	
}
