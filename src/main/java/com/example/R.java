package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f060022;

    public static int purple_200 = 0x7f06005c;

    public static int purple_500 = 0x7f06005d;

    public static int purple_700 = 0x7f06005e;

    public static int teal_200 = 0x7f06006b;

    public static int teal_700 = 0x7f06006c;

    public static int white = 0x7f060071;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080074;

    public static int ic_launcher_foreground = 0x7f080075;

    public static int ic_soluhogar_logo = 0x7f080079;

    public static int ic_soluhogar_logo_negative = 0x7f08007a;

    public static int ic_soluhogar_splash = 0x7f08007b;

    public static int ic_stat_soluhogar = 0x7f08007c;
  }

  public static final class font {
    private font() {}

    public static int merriweather = 0x7f090000;

    public static int plus_jakarta_sans = 0x7f090001;

    public static int space_grotesk = 0x7f090002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001e;

    public static int default_web_client_id = 0x7f10003f;

    public static int firestore_database_id = 0x7f10004b;

    public static int gcm_defaultSenderId = 0x7f10004c;

    public static int google_api_key = 0x7f100050;

    public static int google_app_id = 0x7f100051;

    public static int google_crash_reporting_api_key = 0x7f100052;

    public static int google_storage_bucket = 0x7f100053;

    public static int project_id = 0x7f100091;

    public static int recaptcha_site_key = 0x7f100094;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f110110;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;

    public static int file_paths = 0x7f130002;
  }
}
