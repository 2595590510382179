/*
 * Exposes view resource ids from R as public static fields, each copied from the matching R.id
 * entry when the class first initializes, so callers read them through this class rather than
 * through R.
 */
package app.resources.ids;

/**
 * Because the fields are non-final, their values are fixed at initialization rather than at
 * compile time. Any code may reassign them, and a reassignment is seen everywhere. Abstract with
 * no constructor of its own, it serves only as a holder.
 */
public abstract class ViewIds {
    public static int actionEditImage = R.id.action_edit_image;
    public static int actionEditWeather = R.id.action_edit_weather;
    public static int advanced = R.id.advanced;
    public static int attributionLine = R.id.attribution_line;
    public static int background = R.id.background;
    public static int bottomNavBar = R.id.bottom_nav_bar;
    public static int calendarCellText = R.id.calendar_cell_text;
    public static int cellBackground = R.id.cell_background;
    public static int cloth3PoiAction = R.id.cloth3_poi_action;
    public static int cloth3PoiFavorite = R.id.cloth3_poi_favorite;
    public static int cloth3PoiStats = R.id.cloth3_poi_stats;
    public static int controlView = R.id.controlView;
    public static int currentWeatherIcon = R.id.current_weather_icon;
    public static int currentWeatherInfo = R.id.currentWeatherInfo;
    public static int forecastChartLayout = R.id.forecast_chart_layout;
    public static int future = R.id.future;
    public static int fxControlLayout = R.id.fx_control_layout;
    public static int graphicLayer = R.id.graphic_layer;
    public static int headerWrapper = R.id.header_wrapper;
    public static int holidayName = R.id.holiday_name;
    public static int layer = R.id.layer;
    public static int locationName = R.id.location_name;
    public static int permissionListContainer = R.id.permission_list_container;
    public static int removeBackgroundLayout = R.id.remove_background_layout;
    public static int scrollview = R.id.scrollview;
    public static int secondarySubTitle = R.id.secondarySubTitle;
    public static int seekBar = R.id.seek_bar;
    public static int seekBarLayout = R.id.seek_bar_layout;
    public static int seasonTableLayout = R.id.season_table_layout;
    public static int subscale = R.id.subscale;
    public static int summaryBox = R.id.summary_box;
}
