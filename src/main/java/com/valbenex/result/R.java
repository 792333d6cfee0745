package com.valbenex.result;

public final class R {
  private R() {}

  /** Color resources. */
  public static final class color {
    public static int black = 0x7f060022;

    public static int white = 0x7f0603d0;

    private color() {
    }
  }

  /** Drawable resources. */
  public static final class drawable {
    public static int ic_launcher_background = 0x7f0800aa;

    public static int ic_launcher_foreground = 0x7f0800ab;

    private drawable() {
    }
  }

  /** Resource IDs. */
  public static final class id {
    public static int adminLayout = 0x7f09004a;

    public static int adminWebView = 0x7f09004b;

    public static int bottomControls = 0x7f090069;

    public static int btnAddBalance = 0x7f090073;

    public static int btnCrossing = 0x7f090074;

    public static int btnHaruf = 0x7f090075;

    public static int btnHistory = 0x7f090076;

    public static int btnJodi = 0x7f090077;

    public static int btnLogin = 0x7f090078;

    public static int btnLogout = 0x7f090079;

    public static int btnNavGame = 0x7f09007a;

    public static int btnNavHome = 0x7f09007b;

    public static int btnPasteSms = 0x7f09007c;

    public static int btnPhotoUpload = 0x7f09007d;

    public static int btnSignup = 0x7f09007e;

    public static int btnSubmitGame = 0x7f09007f;

    public static int btnSupport = 0x7f090080;

    public static int btnWithdraw = 0x7f090081;

    public static int cartContainer = 0x7f090087;

    public static int etLoginMobile = 0x7f0900d8;

    public static int etLoginPassword = 0x7f0900d9;

    public static int etSignupEmail = 0x7f0900da;

    public static int etSignupMobile = 0x7f0900db;

    public static int etSignupName = 0x7f0900dc;

    public static int etSignupPassword = 0x7f0900dd;

    public static int hsvMarquee = 0x7f090108;

    public static int layoutLogin = 0x7f09011d;

    public static int layoutSignup = 0x7f09011e;

    public static int mainLayout = 0x7f090129;

    public static int spinnerGame = 0x7f0901e2;

    public static int tvEmptyCart = 0x7f09022d;

    public static int tvForgotPassword = 0x7f09022e;

    public static int tvMarquee = 0x7f09022f;

    public static int tvSwitchToLogin = 0x7f090230;

    public static int tvSwitchToSignup = 0x7f090231;

    public static int tvTotalAmount = 0x7f090232;

    public static int tvWalletBalance = 0x7f090233;

    private id() {
    }
  }

  /** Layout resources. */
  public static final class layout {
    public static int activity_game_submit = 0x7f0c001c;

    public static int activity_login = 0x7f0c001d;

    public static int activity_main = 0x7f0c001e;

    public static int activity_splash = 0x7f0c001f;

    private layout() {
    }
  }

  /** Mipmap resources. */
  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {
    }
  }

  /** String resources. */
  public static final class string {
    public static int app_name = 0x7f11001c;

    private string() {
    }
  }

  /** Style resources. */
  public static final class style {
    public static int Base_Theme_A7LIVEPLY = 0x7f12004a;

    public static int Theme_A7LIVEPLY = 0x7f120293;

    private style() {
    }
  }

  /** XML resources. */
  public static final class xml {
    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int provider_paths = 0x7f140008;

    private xml() {
    }
  }
}
