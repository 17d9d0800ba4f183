/*
 * Extends the expansion-file DownloaderService by supplying, through three overrides, the public
 * key, the salt and the alarm receiver class it needs.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.draratro.drbd.mobile.reader.librarycode.broadcast.ObbAlarmReceiver;

public class ObbDownloaderService extends DownloaderService
{
    // placeholder salt
    private static final byte [] SALT= new byte[]{
        0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0
    };
	@Override
	public String getPublicKey(){
		return "YOUR_BASE64_PUBLIC_KEY";
	}
	@Override
	public byte[] getSALT(){
		return SALT;
	}
	/**
	 * Returns the fully qualified class name of ObbAlarmReceiver, not an instance of it.
	 */
	@Override
	public String getAlarmReceiverClassName(){
		return ObbAlarmReceiver.class.getName();
	}
}
