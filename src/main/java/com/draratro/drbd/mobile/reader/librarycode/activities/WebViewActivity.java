/*
 * Invisible entry point that handles incoming URLs and then always finishes. For an "intent:" URI
 * it parses the embedded intent and removes its explicit component, selector and URI-grant flags.
 * It launches the intent only if the target package is installed and enabled and something
 * resolves the intent; otherwise it opens the Play Store. A URI with the app's custom scheme opens
 * ChromeCustomTabDialogActivity, with extra 0 for the "authenticate_user" authority and extra 6
 * for any other.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import app.library.ChromeCustomTabHelper;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.net.URISyntaxException;

public class WebViewActivity extends AuthenticationActivity {

    private void showNotLoggedInDialog(Context aContext, String aURLAddress) {
        // Handle the response when not logged in
        Intent appIntent = new Intent(aContext, ChromeCustomTabDialogActivity.class);
        appIntent.putExtra("key_intent_extra", 6);
        appIntent.putExtra("key_current_address", aURLAddress);
        startActivity(appIntent);
    }

    private void showSingingDialog(Context aContext, String aURLAddress) {
        Intent dialogIntent = new Intent(aContext, ChromeCustomTabDialogActivity.class);
        dialogIntent.putExtra("key_intent_extra", 0);
        dialogIntent.putExtra("key_current_address", aURLAddress);
        startActivity(dialogIntent);
    }

    /**
     * Any result finishes the activity, with RESULT_OK for true and RESULT_CANCELED for false.
     */
    @Override
    public final void setLoginInProgress(boolean aLoginInProgress) {
        LogAdapter.debug("WebViewActivity", "onAuthenticationComplete(" + (aLoginInProgress ? "true" : "false") + ")");
        if (aLoginInProgress) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Returns true only when the package exists and its enabled state is at most
     * COMPONENT_ENABLED_STATE_ENABLED, which covers the default and enabled states. Disabled
     * states and an unknown package give false.
     */
    public boolean isInstall(Context aContext, String aTargetPackageName) {
        PackageManager packageManager = aContext.getPackageManager();

        try {
            ApplicationInfo info = packageManager.getApplicationInfo(aTargetPackageName, PackageManager.GET_META_DATA);
            if (info != null) {
                if (packageManager.getApplicationEnabledSetting(aTargetPackageName) <= PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    LogAdapter.verbose("WebViewActivity", "isInstall(): " + aTargetPackageName + " is installed and not disabled.");
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        LogAdapter.verbose("WebViewActivity", "onCreate: " + savedInstanceState + ", intent: " + intent);
        // For any URL string event, look for and take care of it
        Uri intentUri = intent.getData();
        if (intentUri != null) {
            String intentScheme = intentUri.getScheme();
            // The scheme comparison is case-sensitive, so only lowercase "intent" takes this
            // branch.
            if (intentScheme.equals("intent")) {
                Intent openIntent = null;
                try {
                    openIntent = Intent.parseUri(intentUri.toString(), 0);
                    if (openIntent != null) {
                        openIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Without a component or selector, the intent can only reach activities
                        // that match it through their intent filters with the browsable category.
                        openIntent.setComponent(null);
                        openIntent.setSelector(null);
                        // Masking out the four grant flags stops the launched app from receiving
                        // URI permissions through this intent.
                        openIntent.setFlags(openIntent.getFlags()
                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        String packageName = openIntent.getPackage();
                        LogAdapter.verbose("WebViewActivity", "package name for intent schema handling : " + packageName);
                        // The package comes from the parsed URI; when it is not installed or is
                        // disabled, the user is sent to the Play Store instead.
                        if (isInstall(this, packageName)) {
                            // Checking resolveActivity first avoids an ActivityNotFoundException
                            // when nothing can handle the intent.
                            if (openIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(openIntent);
                            }
                        } else {
                            ChromeCustomTabHelper.launchGooglePlayStore(this);
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                }
            } else if ("sonyreader".equals(intentScheme)) {
                // The authority decides which of the two dialogs opens, and both receive the full
                // URI string.
                if (intentUri.getAuthority().equals("authenticate_user"))
                    showSingingDialog(this, intentUri.toString());
                else
                    showNotLoggedInDialog(this, intentUri.toString());
            }
        }

        // Runs on every path, so this activity never shows its own UI.
        finish();
    }

    @Override
    public final void onDestroy() {
        LogAdapter.verbose("WebViewActivity", "onDestroy");

        super.onDestroy();
    }


}
