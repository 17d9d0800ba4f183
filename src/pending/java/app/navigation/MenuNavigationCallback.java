package app.navigation;

import com.google.android.material.navigation.r_2;

/**
 * Adds no members; it only gives r_2 a name in this package.
 */
public interface MenuNavigationCallback extends r_2 {
}
