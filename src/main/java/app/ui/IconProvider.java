package app.ui;

import android.content.Context;
import android.util.TypedValue;

/**
 * The icon the app's alert dialogs show: the theme's alert dialog icon, else the framework's
 * alert icon.
 */
public final class IconProvider {

    private IconProvider() {
    }

    public static int getIcon(Context context) {
        TypedValue value = new TypedValue();
        // resolveAttribute can succeed with a plain value and resourceId 0, which is no drawable.
        // Both are therefore checked before the id is used.
        if (context.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, value, true) && value.resourceId != 0) {
            return value.resourceId;
        }
        return android.R.drawable.ic_dialog_alert;
    }

    public static int getDialogIcon(Context context) {
        return getIcon(context);
    }

    public static int getAppIcon(Context context) {
        return getIcon(context);
    }

    public static int getAlertIcon(Context context) {
        return getIcon(context);
    }
}
