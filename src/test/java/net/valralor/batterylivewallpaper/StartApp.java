package net.valralor.batterylivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in Robolectric, doing the Android system's part: the battery broadcast with the
 * level given as -Dlevel, the wallpaper picker's binding of the service, SettingsActivity with the
 * user's swipes to the page given as -Dpage (optional), and the wallpaper shown on a screen-sized
 * surface. Both screens are written as PNG files under target/.
 * Run: mvn -q test -Dtest=StartApp -Dlevel=30 [-Dpage=1]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Host.battery(Integer.parseInt(System.getProperty("level", "50")));

        WallpaperService service = Robolectric.setupService(BatteryWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        Host.idle();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.idle();
        String page = System.getProperty("page", "");
        if (!page.isEmpty()) {
            swipeTo(settings.mPager, Integer.parseInt(page));
        }
        View screen = settings.getWindow().getDecorView();
        Bitmap settingsShot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(settingsShot));
        write(settingsShot, "settings.png");

        DisplayMetrics display = service.getResources().getDisplayMetrics();
        Host.Surface surface = new Host.Surface(display.widthPixels, display.heightPixels);
        engine.onCreate(surface.holder);
        engine.onVisibilityChanged(true);
        Host.idle();
        write(surface.bitmap, "wallpaper.png");
    }

    /** One finger swipe a page, across most of the pager's width, until the page is reached. */
    private static void swipeTo(ViewPager pager, int page) {
        for (int swipes = 0; pager.getCurrentItem() != page && swipes < pager.getAdapter().getCount(); swipes++) {
            boolean forward = page > pager.getCurrentItem();
            float from = pager.getWidth() * (forward ? 0.9f : 0.1f);
            float to = pager.getWidth() * (forward ? 0.1f : 0.9f);
            float y = pager.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
            for (int step = 1; step <= 10; step++) {
                float x = from + (to - from) * step / 10;
                pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, to, y, 0));
            Host.idleFor(1000);
        }
    }

    private static void write(Bitmap bitmap, String name) throws IOException {
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name.replace(".png", "") + ": " + file);
    }
}
