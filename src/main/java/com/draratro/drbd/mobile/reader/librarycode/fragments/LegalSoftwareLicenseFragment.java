/*
 * Shows the software license document in a WebView and names its tab through
 * LegalFragmentInterface. Which document is loaded depends on whether the legacy viewer package is
 * installed. If it is, the assets path plus legal_doc is loaded; if not, the assets path plus
 * legal_noplugin_doc. The check runs again each time the view is created.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;

import app.resources.DebugLogger;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

public class LegalSoftwareLicenseFragment
  extends Fragment
  implements LegalFragmentInterface
{
  public final String tag;
  
  public LegalSoftwareLicenseFragment()
  {
    this.tag = "LegalSoftwareLicenseFragment";
  }
  
  @Override
  public String getTitle(Context paramContext)
  {
    return paramContext.getString(ResourceIds.STR_EULA_LICENSE);
  }
  
  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    return paramLayoutInflater.inflate(LayoutIds.legal_softwarelicense_fragment, paramViewGroup, false);
  }
  
  @Override
  public void onViewCreated(View paramView, Bundle paramBundle)
  {
    super.onViewCreated(paramView, paramBundle);
    WebView localWebView = (WebView)paramView.findViewById(ViewIds.eula_softwarelicense_webview);
    String str1 = getString(ResourceIds.assets_path);
    String str2;
    // Example: with the viewer installed, the URL is the assets path string followed by the
    // legal_doc string.
    if (ClientConfigMgr.isPackageInstalled(ClientConfigMgr.getLegacyViewerTargetPkgName()))
    {
      StringBuilder localStringBuilder2 = new StringBuilder();
      localStringBuilder2.append(str1);
      localStringBuilder2.append(getString(ResourceIds.legal_doc));
      str2 = localStringBuilder2.toString();
    }
    else
    {
      StringBuilder localStringBuilder1 = new StringBuilder();
      localStringBuilder1.append(str1);
      localStringBuilder1.append(getString(ResourceIds.legal_noplugin_doc));
      str2 = localStringBuilder1.toString();
    }
    // Unlike the EULA page, no WebViewClient is set here, so no listener hears when loading
    // finishes.
    localWebView.loadUrl(str2);
    DebugLogger.log("onViewCreated: license url: ", str2, this.tag);
  }
}
