package tech.daldenex.bridge;

/** Автоген. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070072;
    public static int skin_athlete = 0x7f070084;
    public static int skin_braids = 0x7f070085;
    public static int skin_cap_hoodie = 0x7f070086;
    public static int skin_captain = 0x7f070087;
    public static int skin_fashionista = 0x7f070088;
    public static int skin_joyful_girl = 0x7f070089;
    public static int skin_smarty = 0x7f07008a;
    public static int skin_spiky_hoodie = 0x7f07008b;
    public static int skin_top_student = 0x7f07008c;
  }

  public static final class id {
    private id() {}

    public static int rb_status_color = 0x7f08007c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Daldenex_Robot = 0x7f0e010a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f100000;
    public static int device_filter = 0x7f100001;
    public static int file_paths = 0x7f100002;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050040;
    public static int rb_black = 0x7f050057;
    public static int rb_blue = 0x7f050058;
    public static int rb_cyan = 0x7f050059;
    public static int rb_green = 0x7f05005a;
    public static int rb_orange = 0x7f05005b;
    public static int rb_panel_dark = 0x7f05005c;
    public static int rb_red = 0x7f05005d;
    public static int rb_surface_dark = 0x7f05005e;
    public static int rb_white = 0x7f05005f;
    public static int rb_yellow = 0x7f050060;
  }
}
