package net.valralor.batterylivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The Android system's part of a run in Robolectric: the battery broadcast, the main looper, the
 * wallpaper's surface and MediaStore.
 */
class Host {

    /** Sends the sticky battery broadcast; a null level leaves EXTRA_LEVEL out. */
    static void battery(Integer level) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        if (level != null) {
            battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        }
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Robolectric starts a new application for each test but keeps the app's and its libraries'
     * static fields, which a real process starts without.
     */
    static void newProcess() throws ReflectiveOperationException {
        BatteryWallpaperService.currentLevel = 0;
        clear(CanvasDraw.class, "instance");
        clear(com.karumi.dexter.Dexter.class, "instance");
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The wallpaper's surface: each frame is painted on one bitmap, and posted frames counted.
     * While not valid, lockCanvas gives null, as a surface that is not ready does.
     */
    static class Surface {

        final Bitmap bitmap;
        final SurfaceHolder holder;
        int posted;
        boolean valid = true;

        Surface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> {
                        if (method.getName().equals("lockCanvas")) {
                            return valid ? new Canvas(bitmap) : null;
                        }
                        if (method.getName().equals("unlockCanvasAndPost")) {
                            posted++;
                        }
                        return null;
                    });
        }
    }

    /**
     * MediaStore's images table: answers the _data of an image, by its _id or its plain media URI,
     * with the path of a file that add wrote, and counts the queries. Installing it also installs
     * the media documents provider that a picker's document URIs name.
     */
    static class MediaStore extends ContentProvider {

        private final Map<String, String> paths = new HashMap<>();
        int queries;

        static MediaStore install() {
            ComponentName documents = new ComponentName("com.android.providers.media", "MediaDocumentsProvider");
            ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            packages.addProviderIfNotPresent(documents).authority = "com.android.providers.media.documents";
            packages.addIntentFilterForProvider(documents, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
            return Robolectric.setupContentProvider(MediaStore.class, "media");
        }

        /** Writes the image as a PNG file and returns the document URI that a picker gives. */
        Uri add(String id, Bitmap image) throws IOException {
            File file = new File(getContext().getCacheDir(), id + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.put(id, file.getPath());
            return Uri.parse("content://com.android.providers.media.documents/document/image%3A" + id);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            queries++;
            String id = selectionArgs == null ? uri.getLastPathSegment() : selectionArgs[0];
            MatrixCursor cursor = new MatrixCursor(projection);
            if (paths.containsKey(id)) {
                cursor.addRow(new Object[]{paths.get(id)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
