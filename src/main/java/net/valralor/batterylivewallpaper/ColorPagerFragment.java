/*
 * Shows one pager page that previews the battery as a colour fill in a single colour, at the level
 * the service last stored. The colour is passed in through a Bundle argument, so the page can be
 * rebuilt from its arguments alone. The preview is redrawn only when the view itself redraws.
 */
package net.valralor.batterylivewallpaper;

import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ColorPagerFragment extends Fragment {

    /**
     * Set through getInstance, and kept in the arguments for the system to recreate the fragment
     * with the no-argument constructor.
     */
    MaterialColors.ColorsEnum color;

    public static ColorPagerFragment getInstance(MaterialColors.ColorsEnum color) {
        ColorPagerFragment frag = new ColorPagerFragment();
        frag.color = color;
        Bundle args = new Bundle();
        args.putSerializable("color", color);
        frag.setArguments(args);
        return frag;
    }

    public ColorPagerFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read from the arguments rather than relying on the field, because a fragment recreated
        // by the system has only its arguments.
        color = (MaterialColors.ColorsEnum) getArguments().getSerializable("color");
        return new View(getContext()){
            @Override
            protected void onDraw( Canvas canvas ){
                // The shared CanvasDraw keeps the first context it was given; drawBattery uses
                // only the canvas and the colour.
                CanvasDraw.getInstance(getContext()).drawBattery(canvas, color);
            }
        };
    }

}
