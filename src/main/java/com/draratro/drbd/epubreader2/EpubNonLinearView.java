package com.draratro.drbd.epubreader2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.draratro.drbd.epubreader2.opf.ISpine;
import com.draratro.drbd.epubreader2.opf.ISpineList;

import java.io.IOException;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Shows one non-linear item of the open book in a web view of its own. Its files are served by
 * the application's resource provider, like the pages. Once the item is shown, a tapped link is
 * not followed here but reported: a link to a non-linear item of the book as 2, a link to any
 * other part of the book as 0, and a link out of the book as 1.
 */
public class EpubNonLinearView extends FrameLayout implements IEpubNonLinearView {
    private static final String kNotificationScheme = "griffin-notification://";

    private XWalkView mXWalkView;
    private IEpubPackage mEpubPackage;
    private IResourceProvider mResourceProvider;
    private ILambda mLambda;
    private String mOpenedUrl;

    public EpubNonLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no web view is made, so every method checks mXWalkView for null.
        if (isInEditMode()) {
            return;
        }
        mXWalkView = new XWalkView(context, attrs);
        // Outside the reader application there is no resource client, so links are followed in the
        // view and nothing is reported.
        if (context.getApplicationContext() instanceof IReaderApplication) {
            IReaderApplication readerApp = (IReaderApplication) context.getApplicationContext();
            // Links are checked against the package open when the view is made.
            mEpubPackage = readerApp.getEpubPackageManager().getEpubPackage(readerApp.getContentPath());
            mResourceProvider = readerApp.getResourceProvider();
            mXWalkView.setResourceClient(new ResourceClient(mXWalkView));
        }
        addView(mXWalkView);
    }

    @Override
    public void open(String url, ILambda lambda) {
        mLambda = lambda;
        // Kept so the load of this URL is let through instead of reported; an empty URL loads
        // nothing.
        mOpenedUrl = url;
        if (mXWalkView != null && !TextUtils.isEmpty(url)) {
            mXWalkView.load(url, null);
        }
    }

    @Override
    public void onDestroy() {
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        }
    }

    @Override
    public void onResume() {
        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
    }

    /**
     * 0 for a linear part of the book, 2 for a non-linear one, 1 for anything outside the book.
     */
    private int linkTypeOf(String url) {
        // Only URLs under the provider's local host prefix can be part of the book.
        if (mEpubPackage == null || mResourceProvider == null || !url.startsWith(mResourceProvider.getLocalHostPrefix())) {
            return 1;
        }
        String path = Uri.parse(url).getPath();
        if (path == null || !mEpubPackage.isVirtualPath(path)) {
            return 1;
        }
        String localPath = mEpubPackage.getLocalPath(path);
        // Only the first spine list is searched; a book file not in it counts as linear, 0.
        ISpineList spineList = mEpubPackage.getSpineList(0);
        if (spineList != null && localPath != null) {
            for (ISpine spine : spineList) {
                if (spine.getMedia() != null && localPath.equals(spine.getMedia().getPackagePath())) {
                    return spine.isLinear() ? 0 : 2;
                }
            }
        }
        return 0;
    }

    private class ResourceClient extends XWalkResourceClient {
        ResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
            WebResourceResponse response = null;
            try {
                response = mResourceProvider.getDirectResponse(url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // When the provider fails or has no response, the view loads the URL itself.
            return response != null ? response : super.shouldInterceptLoadRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            if (url.startsWith(kNotificationScheme)) {
                // Notification-scheme URLs are swallowed: they are neither loaded nor reported.
                return true;
            }
            // The item itself loads; every link away from it goes to the listener.
            if (url.equals(mOpenedUrl) || mLambda == null) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            mLambda.jumpToURL(url, linkTypeOf(url));
            return true;
        }
    }
}
