/*
 * Stores the reading orientation preference as an enum name under one preferences key, reads it
 * back, and turns it into a requested orientation on an activity. getScreenOrientation derives the
 * current physical orientation from the configuration and the display rotation. Locking saves that
 * value and unlocking saves Auto; setScreenOrientation then applies the saved value unless a
 * landscape or portrait override is passed. On API 36 and later, large screens always read the
 * setting as Auto, whatever is stored.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.OrientationEnum;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.ScreenOrientationEnum;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

import app.library.LargeScreenHelper;

public class ReaderKitOrientationUtil {

    public static boolean isOrientationLock(Activity activity){
        ScreenOrientationEnum orientation = getOrientationSetting(activity);
        return ScreenOrientationEnum.Auto != orientation;
    }

    public static void setOrientationSetting(ScreenOrientationEnum orientationSetting){
        AppPreferencesIf.getInstance().setStringValue("ReadingScreenOrientation", orientationSetting.name());
    }

    public static ScreenOrientationEnum getOrientationSetting(Activity activity){
        // From Android 16 (API 36) on, large screens always use the automatic orientation
        if (Build.VERSION.SDK_INT >= 36) {
            // A null activity skips the large-screen check and falls through to the stored value.
            if (activity!= null &&LargeScreenHelper.isLargeScreen(activity)) {
                return ScreenOrientationEnum.Auto;
            }
        }
        // valueOf throws IllegalArgumentException if the stored string is not an enum constant
        // name; an absent key yields Auto.
        return ScreenOrientationEnum.valueOf(
                AppPreferencesIf.getInstance().getStringValue("ReadingScreenOrientation",
                        ScreenOrientationEnum.Auto.name()));
    }

    public static ScreenOrientationEnum getScreenOrientation(Activity activity) {
        int cfgOrientation = activity.getResources().getConfiguration().orientation;

        if (cfgOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // In landscape, rotations 0 and 90 count as normal landscape and 180 or 270 as
            // reversed; for example, rotation 270 reads as LandscapeReverse.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                return ScreenOrientationEnum.Landscape;
            }
            return ScreenOrientationEnum.LandscapeReverse;
        }

        if (cfgOrientation == Configuration.ORIENTATION_PORTRAIT) {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // In portrait, rotations 0 and 270 count as normal and 90 or 180 as reversed.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                return ScreenOrientationEnum.Portrait;
            }
            return ScreenOrientationEnum.PortraitReverse;
        }

        // Any other configuration value, such as undefined, maps to Auto.
        return ScreenOrientationEnum.Auto;
    }

    public static void updateScreenOrientationSetting(Activity activity, boolean lock) {
        if(lock){
            setOrientationSetting(getScreenOrientation(activity));
        }else{
            setOrientationSetting(ScreenOrientationEnum.Auto);
        }
        // Passing no override makes the value just saved take effect immediately.
        setScreenOrientation(activity, null);
    }

    public static void setScreenOrientation(Activity activity, OrientationEnum orientationOverride) {
        ScreenOrientationEnum orientation = getOrientationSetting(activity);
        if(orientationOverride == null || orientationOverride == OrientationEnum.Auto) {
            switch (orientation) {
                case PortraitReverse:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Portrait:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                // Auto, and any constant without its own case, requests an unspecified orientation
                // so the system decides.
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
                case Landscape:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case LandscapeReverse:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }else if (orientationOverride == OrientationEnum.Landscape) {
            // A landscape override keeps the reversed side if the screen is already on it, so
            // forcing landscape does not flip the page by 180 degrees; the portrait branch does
            // the same.
            if(getScreenOrientation(activity) == ScreenOrientationEnum.LandscapeReverse) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (orientationOverride == OrientationEnum.Portrait) {
            if(getScreenOrientation(activity) == ScreenOrientationEnum.PortraitReverse) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
