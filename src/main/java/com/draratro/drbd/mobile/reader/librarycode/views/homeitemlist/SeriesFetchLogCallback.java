/*
 * A fetch callback that only logs, under the BookShelfView tag, whether a series data fetch
 * succeeded; it changes no state.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import com.draratro.drbd.reader.android.util.LogAdapter;

import app.library.FetchCallback;

class SeriesFetchLogCallback implements FetchCallback
{

    @Override
    public void onFetchCompleteResult(boolean success)
    {
        LogAdapter.debug("BookShelfView", "[fetchSeriesDetailedData] result: " + (success ? "true" : "false"));
    }

    public SeriesFetchLogCallback() {}
}
