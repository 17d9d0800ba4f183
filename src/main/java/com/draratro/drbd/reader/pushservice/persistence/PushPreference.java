/*
 * Reads and writes string and boolean values in one private SharedPreferences file,
 * com.draratro.drbd.reader.pushservice.PREFS, which is looked up through the held Context on every
 * call. Getters fall back to null or false, or to a default the caller passes. Setters write one
 * key and commit it.
 */
package com.draratro.drbd.reader.pushservice.persistence;

import android.content.Context;
import android.content.SharedPreferences;

public final class PushPreference {

	public final Context context;

	public PushPreference(Context context) {
		this.context = context;
	}
	
	public String getStringValueByKey(String key) {
		SharedPreferences prefs = context.getSharedPreferences("com.draratro.drbd.reader.pushservice.PREFS", Context.MODE_PRIVATE);

		// Returns null for an absent key; a value of another type stored under the key makes
		// getString throw ClassCastException.
		return prefs.getString(key, null);
	}


	public String getStringValueByKeyWithDefValue(String key, String defValue){
		SharedPreferences prefs = context.getSharedPreferences("com.draratro.drbd.reader.pushservice.PREFS", Context.MODE_PRIVATE);

		return prefs.getString(key, defValue);
	}

	
	public boolean getBooleanValueByKey(String key) {
		SharedPreferences prefs = context.getSharedPreferences("com.draratro.drbd.reader.pushservice.PREFS", Context.MODE_PRIVATE);
		
		// A missing key reads as false, so a stored false and an absent key cannot be told apart
		// here; use the default-value variant for that.
		return prefs.getBoolean(key, false);
	}

	public boolean getBooleanValueByKeyWithDefValue(String key, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences("com.draratro.drbd.reader.pushservice.PREFS", Context.MODE_PRIVATE);

        return prefs.getBoolean(key, defValue);
    }

    public void setStringValue(String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("com.draratro.drbd.reader.pushservice.PREFS", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        // commit writes to storage before it returns, so the value is persisted by the time this
        // method returns.
        edit.commit();
    }

    public void setBooleanValue(String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("com.draratro.drbd.reader.pushservice.PREFS", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
}
