/*
 * Hosts the settings pager: page 0 picks an image and each later page previews one colour.
 * Selecting a page writes the choice to the default preferences, which the wallpaper service
 * listens to. On start, it opens the page that matches the stored image or colour.
 */
package net.valralor.batterylivewallpaper;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import java.util.Arrays;

public class SettingsActivity extends FragmentActivity {
    ViewPager mPager;
    WallpaperPagerAdaper mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        // Status bar colours can only be set from API 21, so older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.BLACK);
        }


        mPager = findViewById(R.id.pager);

        mPagerAdapter = new WallpaperPagerAdaper(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                // The image page restores the last picked image into "uri" only if one was ever
                // picked. Otherwise "uri" is left unchanged and the colour fill stays.
                if (position == 0) {
                    if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_uri", "empty").equals("empty")) {
                        editor.putString("uri", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("last_uri", "empty"));
                        editor.commit();
                    }
                } else {
                    // Maps the page back to a constant by ordinal; for example, page 6 gives index
                    // 5, BLUE. "uri" is set to "empty" so the service drops the image.
                    editor.putString("color", MaterialColors.ColorsEnum.values()[position - 1].toString());
                    editor.putString("uri", "empty");
                    editor.commit();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



        // Opens the image page when an image is active; otherwise it opens the page of the stored
        // colour. The default BLUE is at index 5, so page 6 opens.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("uri", "empty").equals("empty")) {
            mPager.setCurrentItem(0);
        } else {
            String colorName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("color", "BLUE");
            mPager.setCurrentItem(Arrays.asList(MaterialColors.ColorsEnum.values()).indexOf(MaterialColors.ColorsEnum.valueOf(colorName)) + 1);
        }



    }
}
