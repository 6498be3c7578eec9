/*
 * Draws a live wallpaper that shows the battery level, either as a colour fill rising from the
 * bottom or as a chosen image with a dark overlay over its lower part. Battery broadcasts write
 * the level into a static field, which CanvasDraw reads at draw time. Preference changes made by
 * the settings screens update the colour, alpha and image URI fields. Each engine reads those
 * fields on every frame. While visible, the engine redraws once and then reschedules itself on a
 * Handler every ten seconds.
 */
package net.valralor.batterylivewallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class BatteryWallpaperService extends WallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * CanvasDraw reads this static field and divides it by 100, so it holds the level as a
     * percentage. It stays 0 until the first battery broadcast arrives, and becomes -1 when the
     * broadcast has no level extra.
     */
    static double currentLevel = 0;
    MaterialColors.ColorsEnum colors;
    Uri uri;
    int alpha;
    private final String TAG = "BatteryWallpaperService";

    @Override
    public Engine onCreateEngine() {

        String colorName = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("color", "BLUE");
        // valueOf throws IllegalArgumentException if the stored name is not a constant of the
        // enum.
        colors = MaterialColors.ColorsEnum.valueOf(colorName);
        alpha = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("alpha", 100);
        // The string "empty" marks that no image is chosen; SettingsActivity writes it when a
        // colour page is selected.
        String uriValue = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("uri", "empty");
        if(uriValue.equals("empty")){
            uri = null;
        }else {
            try {
                // If parsing throws, uri keeps whatever value it had before.
                uri = Uri.parse(uriValue);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        BroadcastReceiver batteryLevelReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The level extra is stored as is, with no scaling by the battery's
                        // maximum.
                        currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    }
                };
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This keeps the fields below in step with the settings screens, so an engine picks up a
        // new choice on its next frame without being recreated.
        prefs.registerOnSharedPreferenceChangeListener(this);

        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
        return new BatteryWallpaperEngine();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A colour choice clears the image so the colour fill is drawn. SettingsActivity writes
        // "color" and "uri" = "empty" in one commit, so the result is the same in either callback
        // order.
        if(key.equals("color")){
            colors = MaterialColors.ColorsEnum.valueOf(sharedPreferences.getString(key, "BLUE"));
            uri = null;

        }
        if(key.equals("alpha")){
            // Reads the default preferences rather than the passed instance; both are the same
            // store here.
            alpha = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("alpha", 100);
        }
        if(key.equals("uri")){
            String uriValue = sharedPreferences.getString(key, "empty");
            if(uriValue.equals("empty")){
                uri = null;
            }else {
                try {
                    uri = Uri.parse(uriValue);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    private class BatteryWallpaperEngine extends Engine {

        private SurfaceHolder holder;
        private Canvas canvas;
        private boolean visible;
        /**
         * Delay between redraws in milliseconds, so the level on screen can lag by up to ten
         * seconds.
         */
        private final int frameDuration = 10000;
        private Runnable drawWallpaper = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };

        /**
         * The Handler binds to the looper of the thread that builds the engine, and draw runs on
         * that thread.
         */
        private Handler handler = new Handler();

        public BatteryWallpaperEngine() {
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            holder = surfaceHolder;
        }

        private void draw() {
            // When hidden, nothing is drawn and nothing is rescheduled, so the loop stops until
            // onVisibilityChanged(true) posts it again.
            if (visible) {
                try {
                    canvas = holder.lockCanvas();

                } catch (IllegalArgumentException iae) {
                    canvas = null;
                }

                // A surface that cannot be locked gives no canvas; this frame is skipped and the
                // next one tries again.
                if (canvas != null) {
                    // Save the canvas
                    canvas.save();
                    // Clears the previous frame before either drawing path paints the new one.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // With no image, or one that cannot be read, the color fill is drawn.
                    if(uri == null || !CanvasDraw.getInstance(getApplicationContext()).drawBatteryImage(canvas, uri, alpha)) {
                        CanvasDraw.getInstance(getApplicationContext()).drawBattery(canvas, colors);
                    }
                    // Restore the canvas.
                    canvas.restore();
                    holder.unlockCanvasAndPost(canvas);
                }
                // Removing any pending callback before posting keeps at most one draw queued.
                // Without it, repeated visibility changes would start parallel redraw chains.
                handler.removeCallbacks(drawWallpaper);
                handler.postDelayed(drawWallpaper, frameDuration);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                // Posting at once draws immediately on becoming visible; draw then schedules the
                // following frames.
                handler.post(drawWallpaper);
            } else {
                handler.removeCallbacks(drawWallpaper);
            }
        }
    }

}
