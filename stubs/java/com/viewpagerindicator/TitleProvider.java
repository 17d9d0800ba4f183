/*
 * Stand-in for ViewPagerIndicator's TitleProvider (the library is not served): a pager adapter
 * that names its pages for TitlePageIndicator.
 */
package com.viewpagerindicator;

public interface TitleProvider {
    String getTitle(int position);
}
