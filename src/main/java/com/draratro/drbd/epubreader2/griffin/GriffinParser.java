/*
 * Routes callback URLs to registered receivers by the URL authority, decoding the "result" query
 * parameter as JSON for them.
 */
package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;
import android.net.Uri;

import java.util.Hashtable;
import java.util.Set;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class GriffinParser
implements IGriffinParser
{
    private final String kResult = "result";
    /**
     * One receiver per authority: adding a second receiver with the same authority replaces the
     * first.
     */
    private Hashtable<String, IGriffinReceiver> cmdTable = new Hashtable();

    private GriffinParser()
    {
    }

    /**
     * Returns null when the parameter is absent or is not valid JSON; the receiver is still called
     * with that null.
     */
    private JSONObject getResult(Uri uri)
    {
        Set<String> names = uri.getQueryParameterNames();
        if ((names != null) && (names.contains("result")))
        {
            try
            {
                return new JSONObject(uri.getQueryParameter("result"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static IGriffinParser newInstance()
    {
        return new GriffinParser();
    }

    @Override
    public void add(IGriffinReceiver receiver)
    {
        this.cmdTable.put(receiver.authority(), receiver);
    }

    @Override
    public boolean parse(Context context, String url)
    {
        Uri uri = Uri.parse(url);
        String authority = uri.getAuthority();
        // Hashtable rejects null keys, so a URL without an authority is checked before the lookup.
        IGriffinReceiver receiver = (authority == null) ? null : this.cmdTable.get(authority);
        if (receiver != null)
        {
            receiver.parse(context, getResult(uri));
            return true;
        }
        // Unknown or missing authorities are logged and reported as not handled by returning
        // false.
        Object[] args = new Object[1];
        args[0] = authority;
        Logger2.log(args);
        return false;
    }
}
