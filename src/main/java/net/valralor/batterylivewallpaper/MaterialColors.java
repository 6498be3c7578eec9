/*
 * Holds pairs of colours used for the colour fill: a fill colour for the charged part and a
 * background for the rest. The enum parses each pair from hex strings once. The order and names of
 * its constants also define the settings pager pages and the values stored under "color".
 */
package net.valralor.batterylivewallpaper;

import android.graphics.Color;

public class MaterialColors {

    private int full;
    private int empty;

    public MaterialColors(int full, int empty) {
        this.full = full;
        this.empty = empty;
    }

    public int getFull() {
        return full;
    }

    public int getEmpty() {
        return empty;
    }

    /**
     * Constant order gives the pager layout (page = ordinal + 1), and names are stored in
     * preferences. Renaming a constant makes a stored name fail in valueOf.
     */
    public enum ColorsEnum {
        RED("#F44336", "#D32F2F"),
        PINK("#E91E63", "#C2185B"),
        PURPLE("#9C27B0", "#7B1FA2"),
        DEEP_PURPLE("#673AB7", "#512DA8"),
        INDIGO("#3F51B5", "#303F9F"),
        BLUE("#2196F3", "#1976D2"),
        LIGHT_BLUE("#03A9F4", "#0288D1"),
        CYAN("#00BCD4", "#0097A7"),
        TEAL("#009688", "#00796B"),
        GREEN("#4CAF50", "#388E3C"),
        LIGHT_GREAN("#8BC34A", "#689F38"),
        LIME("#CDDC39", "#AFB42B"),
        YELLOW("#FFEB3B", "#FBC02D"),
        AMBER("#FFC107", "#FFA000"),
        ORANGE("#FF9800", "#F57C00"),
        DEEP_ORANGE("#FF5722", "#E64A19"),
        BROWN("#795548", "#5D4037"),
        GREY("#9E9E9E", "#616161"),
        BLUE_GREY("#607D8B", "#455A64"),
        /**
         * full is the fill below the level and empty the background above it, so this pair draws
         * black on white.
         */
        BLACK_WHITE("#000000", "#FFFFFF"),;

        private MaterialColors color;

        ColorsEnum(String full, String empty) {

            // parseColor runs during enum initialisation, so a malformed string here would fail
            // when the enum is first used.
            color = new MaterialColors(Color.parseColor(full), Color.parseColor(empty));

        }

        public int getFull() {
            return color.getFull();
        }

        public int getEmpty() {
            return color.getEmpty();
        }

    }

}
