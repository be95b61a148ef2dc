package c4;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import y3.AppPrefs;

/**
 * Exposed to page script under the name Android; each action only passes a name and up to two
 * strings to the listener, which does the work.
 */
public class JsBridge {
    public interface BridgeListener {
        void handleJsAction(String action, String data1, String data2);
    }

    private final Context context;
    private BridgeListener listener;
    private LocationManager locationManager;
    private Location lastLocation;
    /**
     * Called by LocationManager with each fix; only the latest is kept.
     */
    private final LocationListener locationListener = location -> lastLocation = location;

    public JsBridge(Context context) {
        this.context = context;
    }

    public void setListener(BridgeListener listener) {
        this.listener = listener;
    }

    /**
     * Stops location updates and drops the listener, so later page calls do nothing.
     */
    public void release() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        listener = null;
    }

    /**
     * Must run after location permission is granted, or requestLocationUpdates throws
     * SecurityException. Only providers enabled now are asked, each for a fix every second with no
     * minimum distance.
     */
    public void startLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener);
        }
    }

    /**
     * Bridge methods run on a WebView thread, not the main thread, so UI work in the listener must
     * switch threads.
     */
    private void action(String action, String data1, String data2) {
        if (listener != null) {
            listener.handleJsAction(action, data1, data2);
        }
    }

    /**
     * Empty string until the first fix, then JSON such as {"latitude":30.5,"longitude":114.25}.
     */
    @JavascriptInterface
    public String getLocation() throws JSONException {
        // Read once, since the location callback may replace the field meanwhile.
        Location location = lastLocation;
        if (location == null) {
            return "";
        }
        return new JSONObject().put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude()).toString();
    }

    @JavascriptInterface
    public void actionClearWebViewCache() { action("actionClearWebViewCache", null, null); }

    @JavascriptInterface
    public void actionTakePictureOrOpenAlbum(String type) { action("actionTakePictureOrOpenAlbum", type, null); }

    @JavascriptInterface
    public void actionStartLocation() { action("actionStartLocation", null, null); }

    @JavascriptInterface
    public void actionLoadThirdUrl(String url, String title) { action("actionLoadThirdUrl", url, title); }

    /**
     * Token and user id are stored before the listener runs, so they persist even with no listener
     * set.
     */
    @JavascriptInterface
    public void actionStartWebSocketClient(String token, String buserUuid) {
        AppPrefs.getInstance(context).setToken(token);
        AppPrefs.getInstance(context).setBuserUuid(buserUuid);
        action("actionStartWebSocketClient", token, buserUuid);
    }

    @JavascriptInterface
    public void actionStopWebSocketClient() { action("actionStopWebSocketClient", null, null); }

    @JavascriptInterface
    public void actionPhoneCall(String phone) { action("actionPhoneCall", phone, null); }

    @JavascriptInterface
    public void actionInitPhoneCallListener() { action("actionInitPhoneCallListener", null, null); }

    @JavascriptInterface
    public void actionExitApp() { action("actionExitApp", null, null); }
}
