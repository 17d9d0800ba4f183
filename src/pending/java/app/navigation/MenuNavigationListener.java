package app.navigation;

import com.google.android.material.navigation.q_2;

/**
 * Adds no members; it only gives q_2 a name in this package.
 */
public interface MenuNavigationListener extends q_2 {

}
