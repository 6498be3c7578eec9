package net.valralor.batterylivewallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Paints the battery either as a color fill or as an image with a translucent overlay. The decoded
 * image is cached and reused across calls.
 */
public class CanvasDraw {
    private Paint paint = new Paint();
    private Rect rect = new Rect();
    private Bitmap originalImage;
    private Uri uri;
    private Context context;
    private static CanvasDraw instance;

    public CanvasDraw(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's application context is kept. Later context arguments are ignored.
     */
    public static CanvasDraw getInstance(Context context){
        if(instance == null){
            instance = new CanvasDraw(context.getApplicationContext());
        }
        return instance;
    }

    public void drawBattery(Canvas canvas, MaterialColors.ColorsEnum color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color.getFull());

        // Example: at level 25 on a canvas 2000 high, perc is 0.25 and inv is 0.75. The rect then
        // spans y 1500 to 2000, which is the bottom quarter.
        double perc = (BatteryWallpaperService.currentLevel / 100);
        double inv = 1 - perc;
        int batteryLevel = (int) (canvas.getHeight() * inv);
        rect.set(0, batteryLevel, canvas.getWidth(), canvas.getHeight());
        canvas.drawColor(color.getEmpty());
        canvas.drawRect(rect, paint);
    }

    public void drawBatteryImage(Canvas canvas, Uri uri) {
        drawBatteryImage(canvas, uri, 100);
    }

    /**
     * alpha ranges from 0 to 255, as Color.argb takes it. A black rect with that alpha is drawn
     * over the bottom part of the image, sized to the battery level. Returns false, having drawn
     * nothing, when the image cannot be read.
     */
    public boolean drawBatteryImage(Canvas canvas, Uri uri, int alpha){
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(alpha, 0, 0, 0));

        double perc = (BatteryWallpaperService.currentLevel / 100);
        double inv = 1 - perc;
        int batteryLevel = (int) (canvas.getHeight() * inv);
        rect.set(0, batteryLevel, canvas.getWidth(), canvas.getHeight());
        // The image is decoded again only when the uri string changes. The cached bitmap keeps the
        // canvas size it was first scaled to.
        if(originalImage == null || this.uri == null || !uri.toString().equals(this.uri.toString())) {
            Bitmap bitmap = getBitmap(getPath(uri));
            if (bitmap == null) {
                return false;
            }
            originalImage = scaleCenterCrop(bitmap, canvas.getHeight(), canvas.getWidth());
        }
        this.uri = uri;
        canvas.drawBitmap(originalImage, 0, 0, null);
        canvas.drawRect(rect, paint);
        return true;
    }

    /**
     * Example: a 1000x500 source into a 1080-wide, 1920-high target gives scale 3.84 and a
     * 3840x1920 image at left -1380. The sides are cropped away.
     */
    private Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap will now
        // be
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    /**
     * Returns null when there is no path, no file exists at the path or it cannot be decoded.
     */
    private Bitmap getBitmap(String path) {
        Bitmap bitmap = null;
        if (path == null) {
            return null;
        }
        File imgFile = new File(path);
        if (imgFile.exists()) {
            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
        return bitmap;
    }

    @SuppressLint("NewApi")
    private String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor;
        // A picker may also give a plain media URI, which is queried directly.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            // Will return "image:x*"
            String wholeID = DocumentsContract.getDocumentId(uri);
            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];
            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection, sel, new String[]{id}, null);
        } else {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
        }
        String path = null;
        try {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // If the cursor is null the NullPointerException is swallowed and null is returned.
            // With no row or no _data, null is returned.
            if (cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
            cursor.close();
        } catch (NullPointerException e) {

        }
        return path;
    }

}
