/*
 * Once the restarted reader service connects, this sends it request code 20 with an empty
 * parameter map. DeauthorizationDialog sets it as the listener before queueing its task.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.util.HashMap;

import platform.ReaderConnectionListener;

class DeauthorizationServiceListener implements ReaderConnectionListener
{
    /**
     * 起動したServiceにリクエストを送信する
     */
    @Override
    public void onReaderServiceConnected()
    {
        HashMap params = new HashMap();
        
        ReaderServiceBinding.getInstance().requestService(20, params);
    }

    public DeauthorizationServiceListener() {}
}
