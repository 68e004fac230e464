package app.cadence;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099698;
    public static int iconBackground = 2131099758;
    public static int notification_icon_color = 2131100591;
    public static int splashscreen_background = 2131100606;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230895;
    public static int node_modules_exporouter_assets_arrow_down = 2131230987;
    public static int node_modules_exporouter_assets_arrow_right = 2131230988;
    public static int node_modules_exporouter_assets_checkmark = 2131230989;
    public static int node_modules_exporouter_assets_error = 2131230990;
    public static int node_modules_exporouter_assets_file = 2131230991;
    public static int node_modules_exporouter_assets_forward = 2131230992;
    public static int node_modules_exporouter_assets_pkg = 2131230993;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 2131230994;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 2131230995;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 2131230996;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 2131230997;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 2131230998;
    public static int node_modules_exporouter_assets_sitemap = 2131230999;
    public static int node_modules_exporouter_assets_unmatched = 2131231000;
    public static int node_modules_maplibre_maplibrereactnative_lib_module_assets_heading = 2131231001;
    public static int notification_icon = 2131231009;
    public static int rn_edit_text_material = 2131231020;
    public static int splashscreen_logo = 2131231022;
    public static int steps_preview = 2131231023;
    public static int week_preview = 2131231027;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_round = 2131689474;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131820545;
    public static int node_modules_expogooglefonts_archivo_100thin_archivo_100thin = 2131820546;
    public static int node_modules_expogooglefonts_archivo_100thin_italic_archivo_100thin_italic = 2131820547;
    public static int node_modules_expogooglefonts_archivo_200extralight_archivo_200extralight = 2131820548;
    public static int node_modules_expogooglefonts_archivo_200extralight_italic_archivo_200extralight_italic = 2131820549;
    public static int node_modules_expogooglefonts_archivo_300light_archivo_300light = 2131820550;
    public static int node_modules_expogooglefonts_archivo_300light_italic_archivo_300light_italic = 2131820551;
    public static int node_modules_expogooglefonts_archivo_400regular_archivo_400regular = 2131820552;
    public static int node_modules_expogooglefonts_archivo_400regular_italic_archivo_400regular_italic = 2131820553;
    public static int node_modules_expogooglefonts_archivo_500medium_archivo_500medium = 2131820554;
    public static int node_modules_expogooglefonts_archivo_500medium_italic_archivo_500medium_italic = 2131820555;
    public static int node_modules_expogooglefonts_archivo_600semibold_archivo_600semibold = 2131820556;
    public static int node_modules_expogooglefonts_archivo_600semibold_italic_archivo_600semibold_italic = 2131820557;
    public static int node_modules_expogooglefonts_archivo_700bold_archivo_700bold = 2131820558;
    public static int node_modules_expogooglefonts_archivo_700bold_italic_archivo_700bold_italic = 2131820559;
    public static int node_modules_expogooglefonts_archivo_800extrabold_archivo_800extrabold = 2131820560;
    public static int node_modules_expogooglefonts_archivo_800extrabold_italic_archivo_800extrabold_italic = 2131820561;
    public static int node_modules_expogooglefonts_archivo_900black_archivo_900black = 2131820562;
    public static int node_modules_expogooglefonts_archivo_900black_italic_archivo_900black_italic = 2131820563;
    public static int node_modules_expogooglefonts_archivoblack_400regular_archivoblack_400regular = 2131820564;
    public static int node_modules_expogooglefonts_inter_100thin_inter_100thin = 2131820565;
    public static int node_modules_expogooglefonts_inter_100thin_italic_inter_100thin_italic = 2131820566;
    public static int node_modules_expogooglefonts_inter_200extralight_inter_200extralight = 2131820567;
    public static int node_modules_expogooglefonts_inter_200extralight_italic_inter_200extralight_italic = 2131820568;
    public static int node_modules_expogooglefonts_inter_300light_inter_300light = 2131820569;
    public static int node_modules_expogooglefonts_inter_300light_italic_inter_300light_italic = 2131820570;
    public static int node_modules_expogooglefonts_inter_400regular_inter_400regular = 2131820571;
    public static int node_modules_expogooglefonts_inter_400regular_italic_inter_400regular_italic = 2131820572;
    public static int node_modules_expogooglefonts_inter_500medium_inter_500medium = 2131820573;
    public static int node_modules_expogooglefonts_inter_500medium_italic_inter_500medium_italic = 2131820574;
    public static int node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 2131820575;
    public static int node_modules_expogooglefonts_inter_600semibold_italic_inter_600semibold_italic = 2131820576;
    public static int node_modules_expogooglefonts_inter_700bold_inter_700bold = 2131820577;
    public static int node_modules_expogooglefonts_inter_700bold_italic_inter_700bold_italic = 2131820578;
    public static int node_modules_expogooglefonts_inter_800extrabold_inter_800extrabold = 2131820579;
    public static int node_modules_expogooglefonts_inter_800extrabold_italic_inter_800extrabold_italic = 2131820580;
    public static int node_modules_expogooglefonts_inter_900black_inter_900black = 2131820581;
    public static int node_modules_expogooglefonts_inter_900black_italic_inter_900black_italic = 2131820582;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131820583;
    public static int node_modules_expogooglefonts_spacegrotesk_300light_spacegrotesk_300light = 2131820584;
    public static int node_modules_expogooglefonts_spacegrotesk_400regular_spacegrotesk_400regular = 2131820585;
    public static int node_modules_expogooglefonts_spacegrotesk_500medium_spacegrotesk_500medium = 2131820586;
    public static int node_modules_expogooglefonts_spacegrotesk_600semibold_spacegrotesk_600semibold = 2131820587;
    public static int node_modules_expogooglefonts_spacegrotesk_700bold_spacegrotesk_700bold = 2131820588;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886111;
    public static int expo_splash_screen_resize_mode = 2131886195;
    public static int expo_system_ui_user_interface_style = 2131886196;
    public static int react_native_dev_server_ip = 2131886419;
    public static int widget_steps_description = 2131886451;
    public static int widget_week_description = 2131886452;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;
    public static int Theme_App_SplashScreen = 2131952233;
  }

  public static final class xml {
    private xml() {}

    public static int widgetprovider_steps = 2132082698;
    public static int widgetprovider_week = 2132082699;
  }
}
