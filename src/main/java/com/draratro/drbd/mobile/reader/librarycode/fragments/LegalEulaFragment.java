/*
 * One page of the legal pager. It shows the license agreement in a WebView loaded from a local
 * asset URL and gives its tab title through LegalFragmentInterface. The URL joins the assets path
 * string, the eula directory string and the first file name from the eula files array. When the
 * page finishes loading, the listener set through setOnPageLoadedListener, if any, is notified.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.resources.DebugLogger;
import app.resources.ArrayResourceIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

public class LegalEulaFragment
  extends Fragment
  implements LegalFragmentInterface
{
  public OnPageLoadedListener pageLoadedListener;
  public final String tag;
  
  public LegalEulaFragment()
  {
    this.tag = "LegalEulaFragment";
  }
  
  @Override
  public String getTitle(Context paramContext)
  {
    return paramContext.getString(ResourceIds.STR_EULA_EULA);
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    return paramLayoutInflater.inflate(LayoutIds.legal_eula_fragment, paramViewGroup, false);
  }
  
  @Override
  public void onViewCreated(View paramView, Bundle paramBundle)
  {
    super.onViewCreated(paramView, paramBundle);
    WebView localWebView = (WebView)paramView.findViewById(ViewIds.eula_webview);
    // The client is set before loadUrl, so onPageFinished fires for this first load too.
    localWebView.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onPageFinished(WebView view, String url)
      {
        super.onPageFinished(view, url);
        DebugLogger.log("mEulaWebView: onPageFinished: ", url, LegalEulaFragment.this.tag);
        // Whatever listener is set when loading finishes is called, even if it was set after the
        // view was created.
        if (LegalEulaFragment.this.pageLoadedListener != null) {
          LegalEulaFragment.this.pageLoadedListener.onPageLoaded();
        }
      }
    });
    // Only the first file in the array is used; an empty array throws
    // ArrayIndexOutOfBoundsException.
    String str1 = getResources().getStringArray(ArrayResourceIds.ARRAY_EULA_FILES)[0];
    String str2 = getString(ResourceIds.assets_path) + getString(ResourceIds.eula_dir) + str1;
    localWebView.loadUrl(str2);
    DebugLogger.log("onViewCreated: eula url: ", str2, this.tag);
  }
  
  public void setOnPageLoadedListener(OnPageLoadedListener paramOnPageLoadedListener)
  {
    this.pageLoadedListener = paramOnPageLoadedListener;
  }
  
  public static abstract interface OnPageLoadedListener
  {
    public abstract void onPageLoaded();
  }
}
