package team.prepper.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060044;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080077;

    public static int ic_launcher_foreground = 0x7f080078;

    public static int ic_stat_prepper = 0x7f080079;

    public static int splash = 0x7f080089;

    public static int widget_hintergrund = 0x7f08008d;
  }

  public static final class id {
    private id() {}

    public static int w_einheit = 0x7f0900cd;

    public static int w_familie = 0x7f0900ce;

    public static int w_stand = 0x7f0900cf;

    public static int w_tage = 0x7f0900d0;

    public static int w_unter = 0x7f0900d1;

    public static int w_warnung = 0x7f0900d2;

    public static int w_wurzel = 0x7f0900d3;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;

    public static int widget_prepper = 0x7f0c002e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class raw {
    private raw() {}

    public static int sirene_kurz = 0x7f0e0001;

    public static int sirene_lang = 0x7f0e0002;

    public static int warnung_kurz = 0x7f0e0003;

    public static int warnung_lang = 0x7f0e0004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;

    public static int custom_url_scheme = 0x7f0f0037;

    public static int gcm_defaultSenderId = 0x7f0f0041;

    public static int google_api_key = 0x7f0f0045;

    public static int google_app_id = 0x7f0f0046;

    public static int google_crash_reporting_api_key = 0x7f0f0047;

    public static int google_storage_bucket = 0x7f0f0048;

    public static int package_name = 0x7f0f004a;

    public static int project_id = 0x7f0f004b;

    public static int title_activity_main = 0x7f0f004e;

    public static int widget_beschreibung = 0x7f0f004f;
    public static int widget_leer = 0x7f0f0050;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f100005;

    public static int AppTheme_NoActionBar = 0x7f100006;

    public static int AppTheme_NoActionBarLaunch = 0x7f100007;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f120000;

    public static int file_paths = 0x7f120001;

    public static int widget_prepper = 0x7f120003;
  }
}
