package y3;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    private static AppPrefs instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppPrefs(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * One instance for the application context; a new context rebuilds it, and no activity is ever
     * held.
     */
    public static synchronized AppPrefs getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppPrefs(app);
        }
        return instance;
    }

    /**
     * A missing key reads as an empty string, never null.
     */
    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        // apply writes in the background; readers of this SharedPreferences see the value at once.
        prefs.edit().putString(key, value).apply();
    }

    public String getToken() { return get("token"); }
    public void setToken(String token) { put("token", token); }
    public String getBuserUuid() { return get("buser_uuid"); }
    public void setBuserUuid(String buserUuid) { put("buser_uuid", buserUuid); }
    public String getRegistrationId() { return get("registration_id"); }
    public void setRegistrationId(String id) { put("registration_id", id); }
    /**
     * Pending flags read false until set.
     */
    public boolean isWechatLoginPending() { return prefs.getBoolean("wx_login_pending", false); }
    public void setWechatLoginPending(boolean pending) { prefs.edit().putBoolean("wx_login_pending", pending).apply(); }
    public String getWechatLoginResult() { return get("wx_login_result"); }
    public void setWechatLoginResult(String result) { put("wx_login_result", result); }
    public boolean isWechatPayPending() { return prefs.getBoolean("wx_pay_pending", false); }
    public void setWechatPayPending(boolean pending) { prefs.edit().putBoolean("wx_pay_pending", pending).apply(); }
    public String getWechatPayResult() { return get("wx_pay_result"); }
    public void setWechatPayResult(String result) { put("wx_pay_result", result); }

    // removes all stored user info
    public void clear() {
        // Pending flags and saved results go too.
        prefs.edit().clear().apply();
    }
}
