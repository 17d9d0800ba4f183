/*
 * Shows an EPUB's table of contents and closes it through the attached reader activity when the
 * user picks an entry, taps the root view or presses back. onCreateView looks up the package by
 * the "content_path" argument in the application's package manager. onViewCreated then falls back
 * to the NCX TOC when the package has no TOC view URL, and opens the layout's TOC view with a
 * highlight style and a jump listener. onResume and onPause give key focus to the root view and
 * take it away, and forward the lifecycle to the TOC view, as onDestroy does.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubReader2;
import com.draratro.drbd.epubreader2.IEpubTocView;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.LayoutIds;
import app.resources.ViewIds;

/**
 * TOC view shown in the contents tab of the TOC dialog.
 */
public class EpubTocFragment extends Fragment implements View.OnKeyListener {
    /**
     * Set in onAttach only when the host context implements IReaderKitActivity; while it is null,
     * close and jump requests are skipped.
     */
    public IReaderKitActivity readerActivity;  // attached activity

    /**
     * Resolved in onCreateView from the "content_path" argument; when it is null, onViewCreated
     * opens no TOC and tocView stays null.
     */
    public IEpubPackage epubPackage;
    /**
     * Assigned only when the package has a TOC view URL and the layout's TOC view implements
     * IEpubTocView; the lifecycle callbacks forward to it only when non-null.
     */
    public IEpubTocView tocView;
    /**
     * Kept from onViewCreated so onResume and onPause can attach and detach key handling on it.
     */
    public View rootView = null;

    public EpubTocFragment() {

    }

    /**
     * fragment instantiate method
     *
     * @param contentPath current locating package path
     * @return TocFragment
     */
    public static EpubTocFragment newInstance(@NonNull String contentPath) {
        // Stores the path under "content_path", the key onCreateView reads back.
        EpubTocFragment frag = new EpubTocFragment();
        Bundle args = new Bundle();
        args.putString("content_path", contentPath);
        frag.setArguments(args);
        return frag;
    }

    /**
     * bundle will be used to create this fragment
     *
     * @param contentPath epub package path
     * @return bundle
     */
    public static Bundle createBundle(@NonNull String contentPath) {
        // Builds the same arguments as newInstance, for hosts that create the fragment themselves.
        Bundle args = new Bundle();
        args.putString("content_path", contentPath);
        return args;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves readerActivity null rather than
        // failing.
        if (context instanceof IReaderKitActivity) {
            readerActivity = (IReaderKitActivity)context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Requires arguments carrying "content_path", as set by newInstance or createBundle.
        String contentPath = getArguments().getString("content_path");

        // The application object must implement IReaderApplication to supply the package manager.
        IReaderApplication app = (IReaderApplication)getContext().getApplicationContext();
        epubPackage = app.getEpubPackageManager().getEpubPackage(contentPath);

        View v = inflater.inflate(LayoutIds.fragment_epub_toc, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tocView != null) {
            tocView.onDestroy();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back is consumed on both down and up, so it reaches no other handler, but only key up
        // closes the TOC. For one press: ACTION_DOWN returns true and does nothing, then ACTION_UP
        // calls showToc(false) and returns true. Any other key returns false and is left to the
        // system.
        switch (event.getAction()) {
            case KeyEvent.ACTION_UP: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (readerActivity != null) {
                            readerActivity.showToc(false);
                        }
                        // Returns true even without an activity, so the back press is still
                        // consumed.
                        return true;
                    // Volume keys fall through and are not consumed.
                    case KeyEvent.KEYCODE_VOLUME_UP:    // volume up
                    case KeyEvent.KEYCODE_VOLUME_DOWN:  // volume down
                    default:
                        break;
                }
                break;
            }
            case KeyEvent.ACTION_DOWN:
                // consume back key down; the TOC is closed on back key up
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (tocView != null) {
            tocView.onResume();
        }

        // Focus in touch mode lets the root view receive key events, which is how back reaches
        // onKey.
        if (rootView != null) {
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
            rootView.setOnKeyListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (tocView != null) {
            tocView.onPause();
        }

        // Undone on pause so a paused fragment no longer takes key events.
        if (rootView != null) {
            rootView.setFocusableInTouchMode(false);
            rootView.clearFocus();
            rootView.setOnKeyListener(null);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // Any click that reaches the root view closes the TOC.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readerActivity != null) {
                    readerActivity.showToc(false);
                }
            }
        });

        if (epubPackage != null) {
            // When no TOC view URL is set, the NCX TOC is requested and the URL is checked again;
            // if it is still empty, no TOC view is opened.
            if (TextUtils.isEmpty(epubPackage.getTocViewUrlString())) {
                epubPackage.useNcxToc();
            }

            if (!TextUtils.isEmpty(epubPackage.getTocViewUrlString())) {
                View tocViewAsView = view.findViewById(ViewIds.epub_toc_view);
                if (tocViewAsView instanceof IEpubTocView) {
                    tocView = (IEpubTocView)tocViewAsView;
                    // Defines the toc_highlight class: light background, indented block, bold link
                    // text and a coloured marker before the link. It is applied with
                    // enableMarkTocItem below to mark the current reading position.
                    tocView.setCustomTocStyle("<style type=\"text/css\">\n" +
                                                  "<!--\n" +
                                                  ".toc_highlight {\n" +
                                                  "    background-color:#f4f4f4 !important;\n" +
                                                  "    padding-left: 1em !important;\n" +
                                                  "    display: block;\n" +
                                                  "}\n" +
                                                  ".toc_highlight > a {\n" +
                                                  "    font-weight: bold !important;\n" +
                                                  "}\n" +
                                                  ".toc_highlight > a::before {\n" +
                                                  "    content: \"\\25b6\";\n" +
                                                  "    color:#2667d4 !important;\n" +
                                                  "}\n" +
                                                  "-->\n" +
                                                  "</style>");
                    // highlighting current position in the toc
                    tocView.enableMarkTocItem(true);
                    // The listener runs when the user chooses a TOC entry.
                    tocView.open(epubPackage, new IEpubTocView.IListener() {
                        @Override
                        public void jumpToURL(String url) {
                            if (readerActivity != null) {
                                IEpubReader2 reader2 = readerActivity.getEpubReader2();
                                // The jump and the analytics event need a reader, but the TOC is
                                // closed whenever an activity is attached.
                                if (reader2 != null) {
                                    reader2.jumpToUrl(url);

                                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
                                    Bundle bundle = new Bundle();
                                    // The event's "type" parameter is "fixed" or "reflow",
                                    // following isFixedContent.
                                    bundle.putString("type", readerActivity.isFixedContent() ? "fixed" : "reflow");
                                    firebaseAnalytics.logEvent("jump_page_by_toc", bundle);
                                    LogAdapter.verbose("OverlayFragment", "FA event: jump_page_by_toc:type=" + (readerActivity.isFixedContent() ? "fixed" : "reflow"));
                                }

                                readerActivity.showToc(false);
                            }
                        }
                    });
                }
            }
        }
    }
}
