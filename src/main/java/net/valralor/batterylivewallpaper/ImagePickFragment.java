/*
 * Lets the user pick an image through the system chooser once READ_EXTERNAL_STORAGE is granted
 * through Dexter. It previews that image, with its level overlay, in an ImageView, and a seek bar
 * adjusts the overlay alpha. The chosen URI and the alpha go into the default preferences, where
 * the wallpaper service listens for "uri" and "alpha". The preview is drawn into an off-screen
 * bitmap that is only created after layout. Each draw path checks for that bitmap's canvas and a
 * URI before drawing.
 */
package net.valralor.batterylivewallpaper;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public class ImagePickFragment extends Fragment {

    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private int PICK_IMAGE_REQUEST = 1;
    ImageView image;
    Bitmap bmp;
    Canvas canvas;
    CanvasDraw canvasDraw;
    /**
     * Overlay alpha on the 0 to 255 scale that CanvasDraw passes to Color.argb; it defaults to 100
     * as in the service.
     */
    int alpha;
    Uri uri;

    public static ImagePickFragment getInstance() {
        return new ImagePickFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A separate CanvasDraw instance, not the shared one, so its cached bitmap is scaled to
        // the preview's size. The wallpaper keeps its own cache at screen size.
        canvasDraw = new CanvasDraw(getContext());

        // "last_uri" survives a switch to a colour page, which sets "uri" to "empty", so the last
        // pick is still previewed here.
        String uriValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("last_uri", "empty");
        if (!uriValue.equals("empty")) {
            uri = Uri.parse(uriValue);
        }
        // Dexter must be initialised before checkPermission is called in the click handler.
        Dexter.initialize(getContext());
        alpha = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("alpha", 100);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_imagepick, null, false);
        v.findViewById(R.id.btn_pickimage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens only after the permission is granted; a denial or a rationale
                // request does nothing.
                Dexter.checkPermission(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Intent intent = new Intent();
                        // Show only images, no videos or anything else
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // Always show the chooser (if there are multiple options available)
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE);


            }
        });
        image = v.findViewById(R.id.imageView);

        // Posted so it runs after layout, when the ImageView has a real size; Bitmap.createBitmap
        // throws for a zero width or height.
        image.post(new Runnable() {

            @Override
            public void run() {
                int w = image.getWidth();
                int h = image.getHeight();
                Log.d("ImagePick", w + " - " + h);
                Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                // drawBatteryImage centre-crops the image to this canvas's height and width, so
                // the preview matches the view's proportions.
                bmp = Bitmap.createBitmap(w, h, conf); // this creates a MUTABLE bitmap
                canvas = new Canvas(bmp);
                if (uri != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvasDraw.drawBatteryImage(canvas, uri, alpha);
                    image.setImageBitmap(bmp);
                }
            }
        });

        SeekBar alphaSeekBar = v.findViewById(R.id.seekBar);
        // Restores the saved alpha so the slider matches what the wallpaper uses.
        alphaSeekBar.setProgress(alpha);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Kept in a field so onStopTrackingTouch can save the last value of the drag.
                progressChanged = progress;
                // Only preview once an image has been chosen and the canvas exists
                if (uri != null && canvas != null) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // The preview follows every step of the drag, but the preference is written
                    // only when the drag ends. The service therefore sees a single alpha change
                    // per drag.
                    canvasDraw.drawBatteryImage(canvas, uri, progressChanged);
                    image.setImageBitmap(bmp);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // commit writes synchronously, so the service listener fires before this call
                // returns.
                alpha = progressChanged;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("alpha", progressChanged);
                editor.commit();

            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without a data URI changes nothing.
        if (requestCode == PICK_IMAGE_REQUEST && data != null && data.getData() != null) {
            uri = data.getData();

            // canvas is created by the posted runnable in onCreateView; when the result comes
            // first, that runnable draws the image. The two-argument overload draws with alpha
            // 100, which matches the alpha reset stored below.
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvasDraw.drawBatteryImage(canvas, uri);
                image.setImageBitmap(bmp);
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = preferences.edit();
            // Writing "uri" makes the service switch to the image. "last_uri" keeps it for when
            // the user returns to this page, and alpha is reset to 100.
            editor.putString("uri", uri.toString());
            editor.putString("last_uri", uri.toString());
            editor.putInt("alpha", 100);
            editor.commit();

        }
    }

}
