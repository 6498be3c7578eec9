/*
 * Supplies the settings pager pages: the image picker at position 0, then one colour preview per
 * enum constant in declaration order.
 */
package net.valralor.batterylivewallpaper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class WallpaperPagerAdaper extends FragmentStatePagerAdapter {

    public WallpaperPagerAdaper(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // One page per colour plus the image page.
        return MaterialColors.ColorsEnum.values().length + 1;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? ImagePickFragment.getInstance() : ColorPagerFragment.getInstance(MaterialColors.ColorsEnum.values()[position - 1]);
    }
}
