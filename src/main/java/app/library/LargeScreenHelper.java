package app.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Screen-size and system-bar helpers for the app's screens, and the toolbar set-up they share:
 * each screen's toolbar keeps clear of the status bar, and the search field the library screens
 * add to the toolbar is shown, hidden, cleared and removed here.
 */
public final class LargeScreenHelper {

    /** The smallest width, in dp, from which a screen counts as large (a tablet). */
    private static final int LARGE_SCREEN_MIN_WIDTH_DP = 600;

    private LargeScreenHelper() {
    }

    public static boolean isLargeScreen(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= LARGE_SCREEN_MIN_WIDTH_DP;
    }

    public static boolean isTablet(Activity activity) {
        return isLargeScreen(activity);
    }

    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * True when the window shows a navigation bar (its insets are not empty).
     */
    public static boolean hasNavigationBar(Activity activity) {
        Insets bar = navigationBarInsets(activity);
        return bar.left > 0 || bar.top > 0 || bar.right > 0 || bar.bottom > 0;
    }

    public static boolean isNavigationBarAtBottom(Activity activity) {
        return navigationBarInsets(activity).bottom > 0;
    }

    private static Insets navigationBarInsets(Activity activity) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        return insets == null ? Insets.NONE : insets.getInsets(WindowInsetsCompat.Type.navigationBars());
    }

    /**
     * A context with the activity's theme, for dialogs built outside the activity's own context.
     */
    public static ContextThemeWrapper createThemedContext(AppCompatActivity activity) {
        return new ContextThemeWrapper(activity, activity.getApplicationInfo().theme);
    }

    public static ContextThemeWrapper getThemedContext(AppCompatActivity activity) {
        return createThemedContext(activity);
    }

    public static Context wrapContext(Context context) {
        return new ContextThemeWrapper(context, context.getApplicationInfo().theme);
    }

    public static void adjustToolbar(Activity activity, Toolbar toolbar) {
        keepClearOfStatusBar(toolbar);
    }

    public static void applyToolbarStyle(AppCompatActivity activity, Toolbar toolbar) {
        keepClearOfStatusBar(toolbar);
    }

    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar) {
        keepClearOfStatusBar(toolbar);
    }

    public static void initToolbar(AppCompatActivity activity, Toolbar toolbar) {
        keepClearOfStatusBar(toolbar);
    }

    public static void styleToolbar(AppCompatActivity activity, Toolbar toolbar) {
        keepClearOfStatusBar(toolbar);
    }

    /**
     * Pads the toolbar's top by the status bar's inset whenever the window lays out behind it.
     */
    private static void keepClearOfStatusBar(Toolbar toolbar) {
        final int paddingTop = toolbar.getPaddingTop();
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            int statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.setPadding(v.getPaddingLeft(), paddingTop + statusBar, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });
    }

    /**
     * Removes a search field left in the toolbar before the menu is built again.
     */
    public static void prepareToolbar(Toolbar toolbar) {
        removeSearchViews(toolbar);
    }

    public static void refreshToolbar(Toolbar toolbar) {
        removeSearchViews(toolbar);
    }

    /**
     * Empties the search field shown in the toolbar.
     */
    public static void clearSearchView(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            EditText field = findEditText(toolbar.getChildAt(i));
            if (field != null) {
                field.setText("");
            }
        }
    }

    public static void setSearchViewShown(Toolbar toolbar, boolean shown) {
        if (toolbar == null) {
            return;
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (findEditText(child) != null) {
                child.setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The home screen's toolbar gives its title room to the search field while searching.
     */
    public static void setHomeToolbar(Toolbar toolbar, boolean searching) {
        if (toolbar != null && searching) {
            toolbar.setTitle(null);
            toolbar.setSubtitle(null);
        }
    }

    /**
     * Collapsing closes an expanded action view of the toolbar.
     */
    public static void setToolbarExpanded(Toolbar toolbar, boolean expanded) {
        if (toolbar != null && !expanded) {
            toolbar.collapseActionView();
        }
    }

    private static void removeSearchViews(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        for (int i = toolbar.getChildCount() - 1; i >= 0; i--) {
            View child = toolbar.getChildAt(i);
            if (findEditText(child) != null) {
                toolbar.removeView(child);
            }
        }
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup && !(view instanceof ActionMenuView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The names below are the ones the reading screen, the tutorial, the EULA and the settings
    // screens call for the same screen and toolbar questions.

    /** Large from the display's metrics: its smaller side is at least 600 dp. */
    public static boolean isLargeScreen(DisplayMetrics metrics) {
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density >= LARGE_SCREEN_MIN_WIDTH_DP;
    }

    public static boolean isTablet(DisplayMetrics metrics) {
        return isLargeScreen(metrics);
    }

    public static boolean isTabletLayout(Activity activity) {
        return isTablet(activity);
    }

    public static boolean isLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The height of the status bar the window lays out behind: its inset, else its dimension. */
    public static int getTopInset(Activity activity) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        if (insets != null) {
            return insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        }
        return getStatusBarHeight(activity);
    }

    public static int getNavigationBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /** A device without a menu key shows the toolbar's action menu. */
    public static boolean supportsActionMenu(Activity activity) {
        return !ViewConfiguration.get(activity).hasPermanentMenuKey();
    }

    /** A device with a menu key shows the menu from the key, not in an action menu view. */
    public static boolean suppressesActionMenu(Activity activity) {
        return ViewConfiguration.get(activity).hasPermanentMenuKey();
    }

    /** Shows or hides the search field of the screen's toolbar. */
    public static void setSearchBarVisible(Activity activity, boolean visible) {
        setSearchViewShown(findToolbar(activity.getWindow().getDecorView()), visible);
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar found = findToolbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Context getThemedContext(Context context) {
        return wrapContext(context);
    }

    public static void applyToolbarTheme(AppCompatActivity activity, Toolbar toolbar) {
        keepClearOfStatusBar(toolbar);
    }

    public static void setupToolbar(AppCompatActivity activity, Toolbar toolbar) {
        keepClearOfStatusBar(toolbar);
    }
}
