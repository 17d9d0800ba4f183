package icons;

import android.content.Context;

import app.resources.DrawableIds;

/**
 * The icon the app's alert dialogs show: the reader's app icon, as a drawable resource id for
 * AlertDialog.Builder.setIcon.
 */
public final class IconProvider {
	private IconProvider() {
	}

	public static int getIcon(Context context) {
		return DrawableIds.cm_ic_appicon_reader;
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
