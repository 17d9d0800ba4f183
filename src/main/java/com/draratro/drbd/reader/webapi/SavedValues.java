/*
 * Key/value settings store whose subclasses supply the raw get, getSecured and delete, while the
 * base class adds default handling and boolean parsing on top of get. The Secure variants of
 * getBoolean, hasValue and delete just call the plain versions, and getSecured(key, deflt) ignores
 * its default. A lazily created SimpleDateFormat is shared through a static field.
 */
package com.draratro.drbd.reader.webapi;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public abstract class SavedValues
{
    public static SimpleDateFormat dateFormat;

    public static SimpleDateFormat getDateFormat()
    {
        if (dateFormat == null)
        {
            dateFormat = new SimpleDateFormat();
        }
        return dateFormat;
    }

    public void downloadContent(HashMap data)
    {
    }

    public abstract String get(String key);

    /**
     * Returns get(key) unless it is null or empty. In that case deflt decides: null gives null, a
     * RuntimeException is thrown, a String is returned as is, and anything else goes through
     * toString, e.g. deflt 5 yields "5".
     */
    public String get(String key, Object deflt)
    {
        String res = get(key);

        if (res == null || res.length() == 0)
        {
            if (deflt == null)
            {
                res = null;
            }
            else if (deflt instanceof RuntimeException)
            {
                throw (RuntimeException) deflt;
            }
            else if (deflt instanceof String)
            {
                res = (String)deflt;
            }
            else
            {
                res = deflt.toString();
            }
        }
        return res;
    }

    /**
     * Only a null raw value falls back to deflt. A Boolean default is used directly, while other
     * non-null defaults become text and are parsed like stored values.
     */
    public boolean getBoolean(String key, Object deflt)
    {
        boolean res = false;
        String my_res = get(key);

        if (my_res == null)
        {
            if (deflt == null)
            {
                res = false;
            }
            else if (deflt instanceof RuntimeException)
            {
                throw (RuntimeException) deflt;
            }
            else if (deflt instanceof Boolean)
            {
                res = (Boolean)deflt;
            }
            else
            {
                my_res = deflt.toString();
            }
        }

        // Empty, "false", "NO", "null" or "0" in any case mean false. Any other text, e.g. "yes"
        // or "2", means true.
        if (my_res != null)
        {
            if (my_res.length() == 0 ||
                my_res.compareToIgnoreCase("false") == 0 ||
                my_res.compareToIgnoreCase("NO") == 0 ||
                my_res.compareToIgnoreCase("null") == 0 ||
                my_res.compareToIgnoreCase("0") == 0)
            {
                res = false;
            }
            else
            {
                res = true;
            }
        }
        return res;
    }

    public boolean getBooleanSecure(String key, Object deflt)
    {
        return getBoolean(key, deflt);
    }

    public String getSecured(String key, Object deflt)
    {
        return getSecured(key);
    }

    public abstract String getSecured(String key);

    /**
     * @return True if the named key has a non-empty value.
     */
    public boolean hasValue(String key)
    {
        String res = get(key);
        return res != null && res.length() >= 1;
    }

    /**
     * @return True if the named key has a non-empty value.
     */
    public boolean hasValueSecure(String key)
    {
        return hasValue(key);
    }

    public abstract void delete(String key);

    public void deleteSecure(String key)
    {
        delete(key);
    }
}
