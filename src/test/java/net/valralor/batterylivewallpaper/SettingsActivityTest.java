/*
 * Drives SettingsActivity under Robolectric and checks what it stores and shows. Its pager has 21
 * pages: page 0 is ImagePickFragment, and pages 1 to 20 are ColorPagerFragment with colour ordinal
 * page - 1. The tests cover the stored "color", "uri", "last_uri" and "alpha" keys, the zoom as
 * pages move, a colour page drawn at the battery level, and the image pick through Dexter's
 * permission activity and the system chooser. The helpers share the activity field: open builds a
 * fresh screen, select changes page and runs posted work, and fragment finds an attached page.
 * Each pick test calls tapPickImage before chooser, so the chooser's start has been recorded by
 * then.
 */
package net.valralor.batterylivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    private SharedPreferences prefs;
    private SettingsActivity activity;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Resets the static level to 0 and clears Dexter's singleton, so no state from an earlier
        // test carries over.
        Host.newProcess();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs what the pager posted, so its pages exist and are laid out before a test looks them
        // up.
        Host.idle();
    }

    private void select(int page) {
        activity.mPager.setCurrentItem(page);
        // Idling lets the page change's callbacks run, which is when the tests expect the
        // preferences to change.
        Host.idle();
    }

    private <T extends Fragment> T fragment(Class<T> type, int page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Page 0 matches on type alone. For a colour page the fragment's colour ordinal must
            // equal page - 1; for example, page 9 is ordinal 8. Only pages the pager has attached
            // can be found.
            if (type.isInstance(fragment) && (page == 0 || ((ColorPagerFragment) fragment).color.ordinal() == page - 1)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static Bitmap red() {
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        return image;
    }

    /** Taps the button, lets Dexter's activity ask, and answers the system's permission dialog. */
    private void tapPickImage(boolean grant) {
        if (grant) {
            // Granting beforehand means Dexter finds the permission already held, so no dialog has
            // to be answered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        fragment(ImagePickFragment.class, 0).getView().findViewById(R.id.btn_pickimage).performClick();
        Host.idle();
        // Dexter starts its own activity from the application, so that intent is taken from the
        // application's queue and built by hand to run its request.
        Intent dexter = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DexterActivity asking = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        Host.idle();
        if (!grant) {
            // Answers the request that DexterActivity made with a denial, the path that must start
            // no chooser.
            ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
            asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
            Host.idle();
        }
    }

    /** The image chooser that the settings screen started, if any. */
    private ShadowActivity.IntentForResult chooser() {
        ShadowActivity.IntentForResult started;
        // Consumes each started intent up to the chooser, so a later call sees only newer starts;
        // returns null once the queue is empty.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_CHOOSER.equals(started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void pagerOpensOnTheStoredSettingsAndStoresTheSelectedPage() {
        open();
        // One image page plus 20 colour pages; with nothing stored, the pager opens on page 6,
        // colour ordinal 5.
        assertEquals(21, activity.mPager.getAdapter().getCount());
        assertEquals(6, activity.mPager.getCurrentItem());

        // Choosing a colour page stores its enum name and sets "uri" to "empty".
        select(1);
        assertEquals("RED", prefs.getString("color", null));
        assertEquals("empty", prefs.getString("uri", null));
        select(20);
        assertEquals("BLACK_WHITE", prefs.getString("color", null));

        // A new screen reopens on the stored colour, but once "uri" holds anything other than
        // "empty" it opens on the image page instead.
        open();
        assertEquals(20, activity.mPager.getCurrentItem());
        prefs.edit().putString("uri", "content://picked").commit();
        open();
        assertEquals(0, activity.mPager.getCurrentItem());
    }

    @Test
    public void imagePageRestoresTheLastImageOnlyWhenThereIsOne() {
        open();
        select(0);
        assertEquals("empty", prefs.getString("uri", null));

        // With "last_uri" stored, returning to page 0 copies it into "uri"; without it, "uri"
        // stays "empty". Page 3 is selected in between so that page 0 is a real change.
        prefs.edit().putString("last_uri", "content://picked").commit();
        select(3);
        select(0);
        assertEquals("content://picked", prefs.getString("uri", null));
    }

    @Test
    public void pagesZoomOutAsTheyMove() {
        open();
        View page = fragment(ColorPagerFragment.class, 6).getView();
        assertEquals(1f, page.getScaleX(), 0);

        activity.mPager.beginFakeDrag();
        // A drag of half the width leaves page 6 half off centre, so it is shrunk and faded.
        activity.mPager.fakeDragBy(-activity.mPager.getWidth() / 2f);
        assertTrue(page.getScaleX() < 1f);
        assertTrue(page.getAlpha() < 1f);
    }

    @Test
    public void colourPageDrawsItsColourAtTheBatteryLevel() {
        BatteryWallpaperService.currentLevel = 25;
        prefs.edit().putString("color", "TEAL").commit();
        open();

        View view = fragment(ColorPagerFragment.class, 9).getView();
        Bitmap page = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(page));
        // At level 25 the boundary is height * 0.75; for an 800-pixel page, rows 0 to 599 take the
        // empty shade and rows from 600 on the full shade.
        int fill = (int) (page.getHeight() * 0.75);
        assertEquals(MaterialColors.ColorsEnum.TEAL.getEmpty(), page.getPixel(0, fill - 1));
        assertEquals(MaterialColors.ColorsEnum.TEAL.getFull(), page.getPixel(0, fill));
    }

    @Test
    public void pickedImageIsPreviewedAndStored() throws IOException {
        Uri picked = Host.MediaStore.install().add("7", red());
        prefs.edit().putInt("alpha", 40).commit();
        open();
        select(0);

        tapPickImage(true);
        ShadowActivity.IntentForResult chooser = chooser();
        // The chooser wraps the ACTION_GET_CONTENT intent as its EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ImageView preview = fragment(ImagePickFragment.class, 0).getView().findViewById(R.id.imageView);
        assertEquals(Color.RED, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(picked.toString(), prefs.getString("uri", null));
        assertEquals(picked.toString(), prefs.getString("last_uri", null));
        // A pick stores the URI under both keys and sets alpha to 100, replacing the stored 40.
        assertEquals(100, prefs.getInt("alpha", 0));
    }

    @Test
    public void screenRecreatedWhileThePickerIsOpenPreviewsThePickAndRedrawsItsPages() throws IOException {
        Uri picked = Host.MediaStore.install().add("7", red());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        Host.idle();
        select(0);
        tapPickImage(true);
        int requestCode = chooser().requestCode;

        // The result comes to the new screen after onStart, before its first layout.
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        controller = Robolectric.buildActivity(SettingsActivity.class).create(saved).start().restoreInstanceState(saved).postCreate(saved);
        activity = controller.get();
        // requestCode comes from the old screen's chooser, so the new screen handles a result it
        // did not request itself.
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        controller.resume().visible();
        Host.idle();

        ImageView preview = fragment(ImagePickFragment.class, 0).getView().findViewById(R.id.imageView);
        assertEquals(Color.RED, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(picked.toString(), prefs.getString("uri", null));
        View page = fragment(ColorPagerFragment.class, 1).getView();
        Bitmap shown = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shown));
        // With the level reset to 0 in setUp, the red page's top row shows the empty shade, so
        // this page was drawn for the new screen.
        assertEquals(MaterialColors.ColorsEnum.RED.getEmpty(), shown.getPixel(0, 0));
    }

    @Test
    public void deniedPermissionOrCancelledPickChangesNothing() {
        open();
        select(0);
        Map<String, ?> before = prefs.getAll();

        tapPickImage(false);
        // A denial stops before any chooser is started.
        assertNull(chooser());

        tapPickImage(true);
        ShadowActivity.IntentForResult chooser = chooser();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result leaves every stored key as it was and shows no preview.
        assertEquals(before, prefs.getAll());
        assertNull(((ImageView) fragment(ImagePickFragment.class, 0).getView().findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void seekBarPreviewsTheAlphaOnceAnImageIsChosenAndStoresItOnRelease() throws IOException {
        BatteryWallpaperService.currentLevel = 50;
        open();
        select(0);
        View page = fragment(ImagePickFragment.class, 0).getView();
        SeekBar bar = page.findViewById(R.id.seekBar);
        ImageView preview = page.findViewById(R.id.imageView);

        // Without an image, the bar still stores the alpha on release, about 50 at half the width,
        // within a tolerance of 2, and shows no preview.
        drag(bar, 0.5f);
        assertNull(preview.getDrawable());
        assertEquals(50, prefs.getInt("alpha", 0), 2);

        // Storing "last_uri" and reopening makes page 0 preview that image.
        prefs.edit().putString("last_uri", Host.MediaStore.install().add("7", red()).toString()).commit();
        open();
        select(0);
        page = fragment(ImagePickFragment.class, 0).getView();
        bar = page.findViewById(R.id.seekBar);
        preview = page.findViewById(R.id.imageView);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // At level 50 the bottom half of the preview lies under the overlay, so this pixel is not
        // pure red.
        int bottom = shown.getPixel(0, shown.getHeight() - 1);

        // The bitmap read here is the same object as before; at progress 0 it is redrawn in place,
        // and its bottom pixel becomes pure red.
        bar.setProgress(0);
        assertEquals(Color.RED, shown.getPixel(0, shown.getHeight() - 1));
        assertTrue(bottom != Color.RED);
    }

    /** Drags the seek bar's thumb to a fraction of its width and lets go. */
    private static void drag(SeekBar bar, float to) {
        long down = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Down at the bar's left edge, then a move and a release at the target x, 50 ms apart, all
        // sharing one down time so they form one gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, bar.getWidth() * to, y, 0));
    }
}
