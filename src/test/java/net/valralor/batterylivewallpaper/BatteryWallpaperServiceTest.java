/*
 * Runs BatteryWallpaperService's engine on a 100x200 bitmap surface under Robolectric and checks
 * its frames pixel by pixel. The tests cover the colour fill split at the battery level, the
 * ten-second redraw while visible, a picked image cropped to cover the frame under an alpha
 * overlay, and the effect of each settings key. Each test resets static state and stores settings
 * in the default preferences. It then calls showWallpaper, which sends the battery broadcast
 * before the service exists and then creates, shows and idles the engine. nextFrame advances the
 * main looper by one redraw interval, so the next assertion sees the frame drawn after a change.
 */
package net.valralor.batterylivewallpaper;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryWallpaperServiceTest {

    private static final int WIDTH = 100;
    private static final int HEIGHT = 200;
    private static final MaterialColors.ColorsEnum BLUE = MaterialColors.ColorsEnum.BLUE;
    private static final MaterialColors.ColorsEnum RED = MaterialColors.ColorsEnum.RED;

    private SharedPreferences prefs;
    private WallpaperService.Engine engine;
    private Host.Surface surface;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Clears the static level and the cached instances that Robolectric keeps between tests,
        // so state from an earlier test does not carry over.
        Host.newProcess();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Binds the service and shows its engine, as the wallpaper host does. */
    private void showWallpaper(Integer level) {
        // Sent first and sticky, so it reaches a receiver that registers later, when the service
        // is created.
        Host.battery(level);
        engine = Robolectric.setupService(BatteryWallpaperService.class).onCreateEngine();
        surface = new Host.Surface(WIDTH, HEIGHT);
        engine.onCreate(surface.holder);
        engine.onVisibilityChanged(true);
        // Runs what the engine posted to the main looper; the first test shows this draws and
        // posts one frame.
        Host.idle();
    }

    private void nextFrame() {
        // Ten seconds is one redraw interval: the first test shows that 9999 ms adds no frame and
        // the next millisecond adds one.
        Host.idleFor(10000);
    }

    private int pixel(int x, int y) {
        return surface.bitmap.getPixel(x, y);
    }

    /** A 40x20 image: a red and a green stripe in the middle ten columns, blue at the sides. */
    private static Bitmap stripes() {
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // Columns 15 to 19 are red and 20 to 24 green.
        canvas.drawRect(15, 0, 20, 20, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(20, 0, 25, 20, paint);
        return image;
    }

    @Test
    public void colourFillFollowsTheBatteryAndRedrawsEveryTenSecondsWhileVisible() {
        showWallpaper(40);

        // At level 40 the boundary is 200 * (1 - 0.40) = 120, so rows 0 to 119 take the empty
        // shade and rows 120 to 199 the full shade.
        assertEquals(BLUE.getEmpty(), pixel(50, 0));
        assertEquals(BLUE.getEmpty(), pixel(50, 119));
        assertEquals(BLUE.getFull(), pixel(50, 120));
        assertEquals(BLUE.getFull(), pixel(50, 199));
        assertEquals(1, surface.posted);

        Host.idleFor(9999);
        assertEquals(1, surface.posted);
        Host.idleFor(1);
        assertEquals(2, surface.posted);

        // lockCanvas now returns null, so this frame is skipped without a post, and drawing
        // resumes at the next interval once the surface is valid again.
        surface.valid = false;
        nextFrame();
        assertEquals(2, surface.posted);
        surface.valid = true;
        nextFrame();
        assertEquals(3, surface.posted);

        engine.onVisibilityChanged(false);
        Host.idleFor(60000);
        assertEquals(3, surface.posted);
    }

    @Test
    public void levelEdgesAndABroadcastWithoutLevel() {
        showWallpaper(0);
        assertEquals(BLUE.getEmpty(), pixel(50, 199));

        Host.battery(100);
        nextFrame();
        assertEquals(BLUE.getFull(), pixel(50, 0));

        Host.battery(null);
        nextFrame();
        // A broadcast without EXTRA_LEVEL sets the level to -1, and the bottom row then stays in
        // the empty shade.
        assertEquals(-1, BatteryWallpaperService.currentLevel, 0);
        assertEquals(BLUE.getEmpty(), pixel(50, 199));
    }

    @Test
    public void pickedImageIsCroppedToCoverTheFrameUnderTheAlphaOverlay() throws IOException {
        Host.MediaStore media = Host.MediaStore.install();
        prefs.edit().putString("uri", media.add("7", stripes()).toString()).putInt("alpha", 128).commit();

        showWallpaper(25);

        // Covering 100x200 with a 40x20 image uses the larger scale, max(100/40, 200/20) = 10,
        // giving 400x200. The centre 100 columns are source columns 15 to 24.9, so the left edge
        // is red and the right edge green.
        assertEquals(Color.RED, pixel(0, 0));
        assertEquals(Color.GREEN, pixel(99, 149));
        // Level 25 starts the overlay at row 200 * 0.75 = 150. Alpha 128 turns green 255 into
        // about 255 * 127 / 255 = 127, and red stays 0.
        int overlaid = pixel(99, 150);
        assertEquals(0, Color.red(overlaid));
        assertEquals(127, Color.green(overlaid), 2);
    }

    @Test
    public void plainMediaUriIsDrawnAndAnImageThatCannotBeFoundFallsBackToTheColourFill() throws IOException {
        Host.MediaStore.install().add("7", stripes());
        prefs.edit().putString("uri", "content://media/external/images/media/7").commit();
        showWallpaper(40);
        assertEquals(Color.RED, pixel(0, 0));

        // Id 8 was never added, so the query returns an empty cursor and the frame falls back to
        // the colour fill at level 40.
        prefs.edit().putString("uri", "content://media/external/images/media/8").commit();
        nextFrame();
        assertEquals(BLUE.getEmpty(), pixel(50, 0));
        assertEquals(BLUE.getFull(), pixel(50, 199));
    }

    @Test
    public void decodedImageIsKeptUntilTheUriStringChanges() throws IOException {
        Host.MediaStore media = Host.MediaStore.install();
        Uri first = media.add("7", stripes());
        Uri second = media.add("8", stripes());
        prefs.edit().putString("uri", first.toString()).commit();
        showWallpaper(50);
        nextFrame();
        // Two frames with the same uri string cost one query, so the decoded image is reused; a
        // new string costs one more.
        assertEquals(1, media.queries);

        prefs.edit().putString("uri", second.toString()).commit();
        nextFrame();
        assertEquals(2, media.queries);
    }

    @Test
    public void settingsChangesShowInTheNextFrame() throws IOException {
        Host.MediaStore media = Host.MediaStore.install();
        showWallpaper(50);

        prefs.edit().putString("color", "RED").commit();
        nextFrame();
        assertEquals(RED.getEmpty(), pixel(50, 0));

        prefs.edit().putString("uri", media.add("7", stripes()).toString()).commit();
        nextFrame();
        assertEquals(Color.RED, pixel(0, 0));

        prefs.edit().putInt("alpha", 255).commit();
        nextFrame();
        // At alpha 255 the overlay turns the bottom row black.
        assertEquals(Color.BLACK, pixel(99, 199));

        prefs.edit().putString("color", "BLUE").commit();
        nextFrame();
        assertEquals(BLUE.getFull(), pixel(50, 199));

        prefs.edit().putString("uri", media.add("8", stripes()).toString()).commit();
        // Only the last value before the frame counts: the frame sees "empty" and draws the colour
        // fill.
        prefs.edit().putString("uri", "empty").commit();
        nextFrame();
        assertEquals(BLUE.getEmpty(), pixel(50, 0));
    }
}
