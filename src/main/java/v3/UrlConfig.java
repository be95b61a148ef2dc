package v3;

public class UrlConfig {
    public static String baseUrl = "file:///android_asset/javascript.html";
    /**
     * Used when a start intent gives no location_uri; tests replace it.
     */
    public static String socketUrl = "ws://127.0.0.1:8887";
}
