package app.navigation;

import com.google.android.material.navigation.NavigationBarView.OnItemReselectedListener;

/**
 * Adds no members; it only gives OnItemReselectedListener a name in this package.
 */
public interface MenuNavigationCallback extends OnItemReselectedListener {
}
