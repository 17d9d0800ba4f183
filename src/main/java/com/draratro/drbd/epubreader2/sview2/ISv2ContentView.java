/*
 * Defines the contract for the page-content view of the sview2 reader. It receives setting changes
 * as an IEpubSetting.IObserver, takes an EPUB package, start position and ICallback in load, and
 * hands page lookup and navigation around ISv2PageData objects. Results go back through the
 * ICallback passed to load, or through an IJumpCallback for jumps.
 */
package com.draratro.drbd.epubreader2.sview2;

import android.graphics.Bitmap;
import android.net.Uri;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubReader2;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.opf.IAudioElement;

public interface ISv2ContentView extends IEpubSetting.IObserver{

	/**
	 * Listener for taps that hit a page's bookmark area or an audio element.
	 */
	public interface ITapCallback {
		public void tapBookmark(ISv2PageData pageData);
		public void playSound(IAudioElement audioElement);
	}


	/**
	 * The listener passed to load; it covers sound control, load and page-change reports, link
	 * taps, overlay toggling, the loading dialog and page-turn results.
	 */
	public interface ICallback {
		public void playSound(IAudioElement audioElement);
		public void playSoundResume(IAudioElement audioElement, IRdkMediaPlayerManager.IStatus player);
		public void playSoundAutoStart(IAudioElement audioElement);
		public void stopSound(String soundId);

		public void onLoaded(int pageCount, IEpubPageInfo pageInfo);
		public void onPageChanged(IEpubPageInfo info);

		public void onInternalLinkTapped(String target);
		public void onExternalLinkTapped(String url);
		public void onToggleOverlayUx(int coveringMagnifyArea);

		public void showLoadingDialog(boolean bShow, boolean bForceUpdate, Bitmap bitmap);
		void onPageTurnCompleted(int retCode);
	}

	public void load(IEpubPackage epubPackage, String cfi, String startPoint, ICallback callback);
	public void setMagnifyFrameView(MagnifyFrameView magnifyView);

	/**
	 * Page data can be looked up three ways: by anchor URI, by page number, or by CFI string (see
	 * the overload below).
	 */
	public ISv2PageData getPageData(Uri anchorUri);
	public ISv2PageData getPageData(int pageNumber);
	/**
	 * The outcome arrives through IJumpCallback.onCompleted as a success flag, a CFI and the page
	 * data.
	 */
	public void jump(ISv2PageData pageData, IJumpCallback jumpCallback);

	public String getCurrentReadingPosition(IEpubReader2.ICurrentReadingPositionLambda lambda);

	public void forceUpdatePageData();
	public void nextPosition();
	public void prevPosition();

	public void onPause();
	public void onResume();

	/**
	 * These match the signatures of View.post and View.postDelayed, so a View subclass can satisfy
	 * them with its inherited methods.
	 */
	public boolean post(Runnable r);
	public boolean postDelayed(Runnable r, long delay);

	public int getPageIndex(String cfi);
	public ISv2PageData getPageData(String cfi);
	public void cleanPageData();
	/**
	 * The two mark overloads set a flag on a page chosen either by CFI or by page data object.
	 */
	public void mark(String cfi, boolean b);
	public void mark(ISv2PageData pageData, boolean b);

	public interface IJumpCallback {
		public void onCompleted(boolean result, String cfi, ISv2PageData pageData);
	}

}
