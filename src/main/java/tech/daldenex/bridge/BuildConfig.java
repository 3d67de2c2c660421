package tech.daldenex.bridge;

/** Автоген. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tech.daldenex.bridge";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.8.25";
  public static final int VERSION_CODE = 73;
  /** GlitchTip DSN бридж-приложения. */
  public static final String GLITCHTIP_DSN_ANDROID =
      "${glitchtip.dsn}";
  /** Сервер аналитики (без пути). */
  public static final String ANALYTICS_URL = "${analytics.url}";
  /** Портал обновлений (без пути). */
  public static final String UPDATE_PORTAL_URL = "${update.portal.url}";
  public static final boolean BT_DIAG = true;
}
