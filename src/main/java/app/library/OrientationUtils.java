/*
 * Locks an activity to the orientation it currently shows. The configuration orientation decides
 * between landscape and portrait, and the display rotation decides between the normal and reverse
 * variant. The result goes to setRequestedOrientation as one of Android's screen orientation
 * constants.
 */
package app.library;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;

public abstract class OrientationUtils {
    public static void applyOrientation(AppCompatActivity appCompatActivity) {
        ReadingEnums.ScreenOrientationEnum screenOrientationEnum;
        // Landscape at rotation 0 or 1 is normal landscape and any other rotation is reverse;
        // portrait at rotation 0 or 3 is normal and any other rotation is reverse. Example:
        // landscape at rotation 3 selects LandscapeReverse and requests 8, reverse landscape.
        int i = appCompatActivity.getResources().getConfiguration().orientation;
        if (i == 2) {
            int rotation = ((WindowManager) appCompatActivity.getSystemService("window")).getDefaultDisplay().getRotation();
            if (rotation != 0 && rotation != 1) {
                screenOrientationEnum = ReadingEnums.ScreenOrientationEnum.LandscapeReverse;
            } else {
                screenOrientationEnum = ReadingEnums.ScreenOrientationEnum.Landscape;
            }
        } else if (i == 1) {
            int rotation2 = ((WindowManager) appCompatActivity.getSystemService("window")).getDefaultDisplay().getRotation();
            if (rotation2 != 0 && rotation2 != 3) {
                screenOrientationEnum = ReadingEnums.ScreenOrientationEnum.PortraitReverse;
            } else {
                screenOrientationEnum = ReadingEnums.ScreenOrientationEnum.Portrait;
            }
        } else {
            screenOrientationEnum = ReadingEnums.ScreenOrientationEnum.Auto;
        }
        if (screenOrientationEnum == ReadingEnums.ScreenOrientationEnum.Landscape) {
            appCompatActivity.setRequestedOrientation(0);
            return;
        }
        if (screenOrientationEnum == ReadingEnums.ScreenOrientationEnum.LandscapeReverse) {
            appCompatActivity.setRequestedOrientation(8);
            return;
        }
        if (screenOrientationEnum == ReadingEnums.ScreenOrientationEnum.Portrait) {
            appCompatActivity.setRequestedOrientation(1);
        } else if (screenOrientationEnum == ReadingEnums.ScreenOrientationEnum.PortraitReverse) {
            appCompatActivity.setRequestedOrientation(9);
        } else {
            // An undefined orientation (Auto) also requests portrait.
            appCompatActivity.setRequestedOrientation(1);
        }
    }
}
