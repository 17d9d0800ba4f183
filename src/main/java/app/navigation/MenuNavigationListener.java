package app.navigation;

import com.google.android.material.navigation.NavigationBarView.OnItemSelectedListener;

/**
 * Adds no members; it only gives OnItemSelectedListener a name in this package.
 */
public interface MenuNavigationListener extends OnItemSelectedListener {

}
