/*
 * Opens a URI in a browser app through Android intents. getBrowserIntent first targets the Chrome
 * component and falls back to any activity handling ACTION_VIEW with the browsable category, using
 * isCallable to confirm each candidate resolves. The chooser path instead lists every app that can
 * view a fixed https address, drops the calling app's own package, and offers the remaining apps
 * in a chooser for the given URI.
 */
package com.draratro.drbd.android.util.browser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BrowserUtils {

	/**
	 * Returns null when neither the Chrome intent nor the generic view intent resolves, so callers
	 * must check before starting it.
	 */
	public static Intent getBrowserIntent(Context activity, Uri uri) {
		Intent browser = getChromeBrowserIntent(uri);

		if(isCallable(activity, browser)) {
			return browser;
		} else {
			browser = getExternalBrowserIntent(uri);
			if(isCallable(activity, browser)) {
				return browser;
			}
		}
		return null;
	}

	private static Intent getChromeBrowserIntent(Uri uri) {
		Intent chromeBrwoser = new Intent(Intent.ACTION_MAIN);
		chromeBrwoser.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
		chromeBrwoser.addCategory(Intent.CATEGORY_LAUNCHER);
		chromeBrwoser.setData(uri);
		chromeBrwoser.addCategory(Intent.CATEGORY_BROWSABLE);
		chromeBrwoser.addCategory(Intent.CATEGORY_DEFAULT);
		chromeBrwoser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return chromeBrwoser;
	}

	private static Intent getExternalBrowserIntent(Uri uri) {
		Intent externalBrowser = new Intent(Intent.ACTION_VIEW, uri);
		externalBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
		// NEW_TASK is needed because the Context passed in may not be an Activity.
		externalBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return externalBrowser;
	}

	private static Intent getExternalBrowserIntentOnly(Context activity, Uri uri) {
		Intent external = getExternalBrowserIntent(uri);
		if(isCallable(activity, external)) {
			return external;
		}
		return null;
	}

	/**
	 * Only activities that declare the default category count, which is what an implicit
	 * startActivity requires; true when at least one matches.
	 */
	private static boolean isCallable(Context activity, Intent intent) {
		List<ResolveInfo> list =
				activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static void launchBrowser(Context activity, Uri uri) {
		Intent intent = getBrowserIntent(activity, uri);
		if(intent != null) {
			activity.startActivity(intent);
		}
	}

	public static void launchExternalBrowser(Context activity, Uri uri) {
		Intent intent = getExternalBrowserIntentOnly(activity, uri);
		if(intent != null) {
			activity.startActivity(intent);
		}
	}

	public static void launchExternalBrowserForFilter(Context activity, Uri uri) throws Exception {
		Intent intent = generateCustomChooserIntent(activity, uri);
		if(intent != null) {
			activity.startActivity(intent);
		}
	}

	/**
	 * Example: if three apps handle the google address and one is this app, two targeted intents
	 * remain; the first becomes the chooser's target and the second is added as an initial intent.
	 * Throws a plain Exception when no app remains.
	 */
	public static Intent generateCustomChooserIntent(Context activity, Uri uri) throws Exception {
		Uri google_uri = Uri.parse("https://www.google.com");
		Intent intent = new Intent(Intent.ACTION_VIEW, google_uri);
		List<ResolveInfo> appList
		= activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);

		if (!(appList.isEmpty())) {
			List<Intent> targetedIntentList = removeCurrentApp(activity,uri,appList);

			if (!(targetedIntentList.isEmpty())) {

				Intent chooserIntent = Intent.createChooser(targetedIntentList.get(0), "");
				targetedIntentList.remove(0);

				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetedIntentList.toArray(new Parcelable[targetedIntentList.size()]));
				return chooserIntent;
			}
		}
		throw new Exception();
	}

	/**
	 * Builds one explicit ACTION_VIEW intent per resolved activity, skipping entries without
	 * activity info and any whose package matches this app's name case-insensitively.
	 */
	public static List<Intent> removeCurrentApp(Context activity, Uri uri, List<ResolveInfo> appList) {

		String myPackageName = activity.getPackageName();
		List<Intent> targetedIntentList = new ArrayList<Intent>();

		for(ResolveInfo app : appList ) {
			if (app.activityInfo == null) continue;

			String appPackageName = app.activityInfo.packageName;
			if (!myPackageName.equalsIgnoreCase(appPackageName)) {
				Intent clientIntent = new Intent(Intent.ACTION_VIEW, uri);
				ActivityInfo activityInfo = app.activityInfo;
				clientIntent.setClassName(activityInfo.applicationInfo.packageName,activityInfo.name);
				clientIntent.setPackage(appPackageName);
				targetedIntentList.add(clientIntent);
			}
		}
		return targetedIntentList;
	}

}
