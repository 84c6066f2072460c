package com.pelsavex.mobile;

public final class R {
  private R() {
  }
  public static final class string {
    private string() {
    }

    public static int widget_brand_label = 2131361818;
    public static int widget_description = 2131361819;
    public static int widget_edit = 2131361820;
    public static int widget_live = 2131361821;
    public static int widget_loading = 2131361822;
    public static int widget_name = 2131361823;
    public static int widget_next = 2131361824;
    public static int widget_refresh = 2131361825;
    public static int widget_settings = 2131361826;
    public static int google_app_id = 2131361813;
    public static int google_api_key = 2131361812;
    public static int google_crash_reporting_api_key = 2131361814;
    public static int google_storage_bucket = 2131361815;
    public static int project_id = 2131361816;
    public static int gcm_defaultSenderId = 2131361811;
  }

  public static final class layout {
    private layout() {
    }

    public static int pelsavex_widget = 2131165191;
    public static int widget_day = 2131165192;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131230720;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_foreground = 2130968597;
    public static int ic_pelsavex = 2130968598;
    public static int ic_pelsavex_robot = 2130968599;
    public static int ic_stat_pelsavex = 2130968600;
    public static int widget_brand = 2130968613;
    public static int widget_live_tag = 2130968614;
    public static int widget_summary_band = 2130968615;
    public static int widget_surface = 2130968616;
  }

  public static final class id {
    private id() {
    }

    public static int day_label = 2131034157;
    public static int day_value = 2131034158;
    public static int widget_background = 2131034196;
    public static int widget_badge = 2131034197;
    public static int widget_band = 2131034198;
    public static int widget_days = 2131034199;
    public static int widget_detail = 2131034200;
    public static int widget_edit = 2131034201;
    public static int widget_next = 2131034202;
    public static int widget_reload = 2131034203;
    public static int widget_root = 2131034204;
    public static int widget_stamp = 2131034205;
    public static int widget_title = 2131034206;
    public static int widget_value = 2131034207;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2131427328;
  }

  public static final class xml {
    private xml() {
    }

    public static int pelsavex_widget = 2131558400;
  }
}
