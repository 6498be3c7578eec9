package net.valralor.batterylivewallpaper;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades a page as it moves off centre. Position 0 is the page in the middle, -1 and 1
 * are the pages one whole width to the left and right.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        float offset = Math.min(1, Math.abs(position));
        float scale = 1 - offset * (1 - MIN_SCALE);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1 - offset * (1 - MIN_ALPHA));
    }
}
