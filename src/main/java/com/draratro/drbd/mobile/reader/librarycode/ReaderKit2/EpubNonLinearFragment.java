/*
 * Shows one non-linear EPUB resource in its own view and sends links tapped inside it back to the
 * hosting activity. newInstance puts the content path and URL into the arguments, and onCreate
 * reads them back. onViewCreated then gets the package from the application, finds the epub view,
 * wires the return button and opens the URL. Pause, resume and destroy are passed on to the view.
 * Both the hardware back key and the return button close the fragment through
 * showNonLinearLink(false, null) on the activity.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.draratro.drbd.epubreader2.IEpubNonLinearView;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IReaderActivity;
import com.draratro.drbd.epubreader2.IReaderApplication;

import app.resources.LayoutIds;
import app.resources.ViewIds;

public class EpubNonLinearFragment extends Fragment implements View.OnKeyListener {
    public IEpubNonLinearView epubView;
    public IEpubPackage epubPackage;
    public IReaderActivity linkActivity;
    public IReaderActivity readerActivity;

    public String contentPath;
    public String urlString;

    /**
     * The argument keys must match the ones read in onCreate.
     */
    public static EpubNonLinearFragment newInstance(final String contentPath, final String urlString) {
        EpubNonLinearFragment fragment = new EpubNonLinearFragment();
        Bundle args = new Bundle();
        args.putString("content_path", contentPath);
        args.putString("urlString", urlString);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Both fields get the same host when it implements IReaderActivity. readerActivity is used
        // for closing and linkActivity for passing links on.
        if (context instanceof IReaderActivity) {
            readerActivity = (IReaderActivity)context;
        }

        if (context instanceof IReaderActivity) {
            linkActivity = (IReaderActivity)context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            contentPath = args.getString("content_path");
            urlString = args.getString("urlString");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_epub_nonlinear, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // epubView stays null when the layout has no view implementing IEpubNonLinearView.
        if (null != epubView) {
            epubView.onDestroy();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // ignoring the hardware BACK key in DOWN event.
                return keyCode == KeyEvent.KEYCODE_BACK;

            case KeyEvent.ACTION_UP:
                // handle clicking on the hardware BACK key in UP event.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (null != readerActivity) {
                        readerActivity.showNonLinearLink(false, null);
                    }
                    // The key is reported as handled even when no activity is attached.
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != epubView) {
            epubView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != epubView) {
            epubView.onResume();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initialize the epub package
        final Context context = getContext();
        // The application object must implement IReaderApplication; otherwise this cast throws a
        // ClassCastException.
        final Context applicationContext = context.getApplicationContext();
        epubPackage = ((IReaderApplication) applicationContext).getEpubPackageManager().getEpubPackage(contentPath);

        // initialize the epub view
        final View epubView = view.findViewById(ViewIds.epub_view);
        // When the found view is not an IEpubNonLinearView, the field stays null and the URL below
        // is never opened.
        if (epubView instanceof IEpubNonLinearView) {
            this.epubView = (IEpubNonLinearView) epubView;
        }

        // set the close event for the btn
        final View btnReturn = view.findViewById(ViewIds.btnReturn);
        if (null != btnReturn) {
            btnReturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != readerActivity) {
                        readerActivity.showNonLinearLink(false, null);
                    }
                }
            });
        }

        if (null != this.epubView) {
            // open the url for the fragment
            this.epubView.open(urlString, new IEpubNonLinearView.ILambda() {
                @Override
                public void jumpToURL(final String url, int linkType) {
                    // Link types not covered below are ignored.
                    switch (linkType) {
                        case 0: // internal link
                            if (null != linkActivity) {
                                linkActivity.onInternalLinkTapped(url, 2);
                            }
                            break;
                            
                        case 2: // non-linear link
                            if (null != epubPackage) {
                                // A non-linear link is first resolved through the package; it is
                                // dropped when no package was found.
                                String newUrlString = epubPackage.getNonLinearUrlString(url);
                                if (null != linkActivity) {
                                    linkActivity.onNonLinearLinkTapped(newUrlString);
                                }
                            }
                            break;
                            
                        case 1: // external link
                            if (null != linkActivity) {
                                linkActivity.onExternalLinkTapped(url);
                            }
                            break;
                    }
                }
            });
        }
    }
}
