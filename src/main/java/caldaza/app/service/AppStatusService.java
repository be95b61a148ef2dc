package caldaza.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import b4.StringUtil;
import v3.UrlConfig;

// reports the user's status to the socket server every interval ms
public class AppStatusService extends Service {
    private Timer timer;
    private WebSocketClient client;
    private String buserUuid;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the fields are reassigned, or the old timer and socket would keep running
        // unreferenced.
        stop();
        buserUuid = intent.getStringExtra("buser_uuid");
        String base = intent.getStringExtra("location_uri");
        // A missing or empty location_uri falls back to UrlConfig.socketUrl.
        if (StringUtil.isEmpty(base)) {
            base = UrlConfig.socketUrl;
        }
        // Query values are percent-encoded, e.g. token "a b" becomes a%20b.
        URI uri = URI.create(base + "?token=" + Uri.encode(intent.getStringExtra("token"))
                + "&buser_uuid=" + Uri.encode(buserUuid));
        // Connect timeout defaults to 30000 ms.
        client = new WebSocketClient(uri, new Draft_6455(), null, (int) intent.getLongExtra("timeout", 30000L)) {
            @Override
            public void onOpen(ServerHandshake handshake) { }

            @Override
            public void onMessage(String message) { }

            @Override
            public void onClose(int code, String reason, boolean remote) { }

            @Override
            public void onError(Exception e) { Log.e("AppStatusService", "socket", e); }
        };
        // Timer thread runs the reports, so blocking connects never hold the main thread. First
        // report at once, then every interval ms (default 5000), counted from the previous run's
        // start, so a slow connect delays the next.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                report();
            }
        }, 0, intent.getLongExtra("interval", 5000L));
        // Asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    // connects on the first tick, reconnects at the next tick when the socket has dropped
    private void report() {
        try {
            // A client connects only once; after a drop it must reconnect instead.
            if (client.getReadyState() == ReadyState.NOT_YET_CONNECTED) {
                client.connectBlocking();
            } else if (client.isClosed()) {
                client.reconnectBlocking();
            }
            // After a failed connect the socket stays closed and this tick sends nothing.
            if (client.isOpen()) {
                Location location = lastLocation();
                // Without a fix latitude and longitude are null, and put then leaves those keys
                // out.
                client.send(new JSONObject()
                        .put("buser_uuid", buserUuid)
                        .put("latitude", location == null ? null : location.getLatitude())
                        .put("longitude", location == null ? null : location.getLongitude())
                        .put("time", System.currentTimeMillis()).toString());
            }
        } catch (Exception e) {
            // Caught so one failed tick, interruption included, does not end the timer.
            Log.e("AppStatusService", "report", e);
        }
    }

    /**
     * The first enabled provider with a stored fix wins, whatever its age.
     */
    private Location lastLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    // ends the reports of an earlier start, so that a restart leaves no socket open
    private void stop() {
        if (timer != null) {
            timer.cancel();
        }
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
    }
}
