package u3;

/**
 * Public static, so any code may change the mode at run time.
 */
public class AppConfig {
    // 1 and 2 load UrlConfig.baseUrl, anything else the local page
    public static int mode = 0;
}
