package com.draratro.drbd.reader.pushservice.db;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;

public class NotificationDbContentDescriptor {

    private static final String authority = "com.draratro.drbd.mobile.reader.librarycode.db.notificationsdb";

    static {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "notifications", 0);
    }

	private static Uri.Builder createCommonBuilder() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(authority);
        builder.path("notifications");
        return builder;
    }
	
	/**
	 * Each call starts from a fresh builder, so callers share no builder state and each gets a new
	 * Uri.
	 */
	public static Uri getURI() {
		Uri.Builder builder = createCommonBuilder();
		return builder.build();
	}

    public static class Columns {
    }
}
