package b4;

public class WechatResultHolder {
    /**
     * Held only in memory, unlike the results kept in AppPrefs.
     */
    public static String lastResult;

    public static void save(String result) {
        lastResult = result;
    }
}
