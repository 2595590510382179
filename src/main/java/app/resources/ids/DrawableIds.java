/*
 * Copies three drawable resource ids from R into mutable static fields when the class initializes.
 */
package app.resources.ids;

public abstract class DrawableIds {
    public static int mlineHorizontal = R.drawable.mline_horizontal;
    public static int curveTopSideVisible = R.drawable.curve_top_side_visible;
    public static int selectedControlLayoutBackground = R.drawable.selected_control_layout_background;
}
