/*
 * Passes authentication results on to whatever activity is currently attached. It holds that
 * activity as the receiver only between onAttach and onDetach. Because the instance is retained,
 * results that arrive while no activity is attached are dropped instead of reaching a destroyed
 * one.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.draratro.drbd.mobile.reader.librarycode.externalif.HandleAuthentication;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.util.HashMap;

public class AuthenticationFragment
  extends Fragment
  implements HandleAuthentication.IAuthenticationResultReceiver
{
  public HandleAuthentication.IAuthenticationResultReceiver resultReceiver;
  
  @Override
  public void onAttach(Activity paramActivity)
  {
    super.onAttach(paramActivity);
    // Throws ClassCastException if the host activity does not implement the receiver interface.
    this.resultReceiver = ((HandleAuthentication.IAuthenticationResultReceiver)paramActivity);
  }
  
  @Override
  public void onAuthenticationResult(WebApiConstants.Notices paramNotices, WebApiConstants.Errors paramErrors, String paramString, boolean paramBoolean, int paramInt, HashMap<String, String> paramHashMap)
  {
    // The receiver is null between onDetach and the next onAttach, and the result is then silently
    // discarded.
    if (this.resultReceiver != null) {
      this.resultReceiver.onAuthenticationResult(paramNotices, paramErrors, paramString, paramBoolean, paramInt, paramHashMap);
    }
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // The retained instance outlives activity recreation, so a caller holding this fragment can
    // still reach the new activity once it attaches.
    setRetainInstance(true);
  }
  
  @Override
  public void onDetach()
  {
    super.onDetach();
    this.resultReceiver = null;
  }
}
