/*
 * Keeps one process-wide list of book download records in a static field that every caller shares.
 * Callers can read, replace or clear the list, or flag matching entries as downloaded.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import java.util.ArrayList;

public class MarlinMbbsDataCache {
  
  public static ArrayList<DownloadMarlinBookInfo> mbbsData = null;

  public static ArrayList<DownloadMarlinBookInfo> getMbbs_data() {
    return mbbsData;
  }

  public static void setMbbs_data(ArrayList<DownloadMarlinBookInfo> list) {
    // A null or empty list is ignored, so the earlier cache stays; only clearMbbs_data empties it.
    if (list != null && list.size() > 0) {
      MarlinMbbsDataCache.mbbsData = list;
    }
  }

  public static void clearMbbs_data() {
    MarlinMbbsDataCache.mbbsData = null;    
  }
  
  public static void setBookAsDownloaded(String pid) {
    if (mbbsData != null) {
      // Flags every entry whose pid matches, not just the first; does nothing while no list is
      // cached.
      for (int i = 0; i < mbbsData.size(); i++) {
        DownloadMarlinBookInfo mbbsInfo = mbbsData.get(i);
        if (mbbsInfo.getPid().equals(pid)) {
          mbbsInfo.setDownloaded(true);
        }
      }
    }
  }
}
