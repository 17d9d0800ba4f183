/*
 * Creates the store web API client, handing back a new ReaderStoreWebApiMarlin as
 * IReaderStoreWebApi on every call.
 */
package com.draratro.drbd.reader.webapi;

import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

public class ReaderStoreWebApiFactory
{
    public ReaderStoreWebApiFactory()
    {
    }

    public static IReaderStoreWebApi createInstance()
    {
        ReaderStoreWebApiMarlin instance = new ReaderStoreWebApiMarlin();
        return instance;
    }
}
