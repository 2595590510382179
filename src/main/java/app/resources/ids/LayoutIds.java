/*
 * Exposes layout resource ids from R as static fields, assigned when the class first initializes.
 */
package app.resources.ids;

/**
 * The fields are not final, so they are not constant expressions and cannot be used as switch case
 * labels. Being abstract, the class cannot be instantiated.
 */
public abstract class LayoutIds {
    public static int cloth3AdjustLocation = R.layout.cloth3_adjust_location;
    public static int cloth3Calendar = R.layout.cloth3_calendar;
    public static int cloth3MediaPoi = R.layout.cloth3_media_poi;
    public static int cloth3RemoveBackground = R.layout.cloth3_remove_background;
    public static int contact = R.layout.contact;
    public static int fragmentCloth3Location = R.layout.fragment_cloth3_location;
    public static int fragmentSex = R.layout.fragment_sex;
    public static int locationCellAdjust = R.layout.location_cell_adjust;
    public static int locationCellChoose = R.layout.location_cell_choose;
    public static int locationCellNoLocation = R.layout.location_cell_no_location;
    public static int main = R.layout.main;
    public static int mainPropertyCloth3 = R.layout.main_property_cloth3;
    public static int mainSupport = R.layout.main_support;
    public static int mainSupportCornersBar = R.layout.main_support_corners_bar;
}
