package caldaza.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import b4.FileUtil;
import c4.JsBridge;
import caldaza.app.R;
import caldaza.app.service.AppStatusService;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import statusserver.StatusServer;
import v3.UrlConfig;
import y3.AppPrefs;

// each job started from MainAct: the page calls the "Android" bridge, the system answers permissions and results
@RunWith(RobolectricTestRunner.class)
public class MainActTest {
    /**
     * Start of every failure callback; some add a message argument, so tests match the prefix.
     */
    private static final String FAILED = "javascript:onTakePictureOrOpenAlbumResult('FAILED'";
    private ActivityController<MainAct> controller;
    private MainAct act;
    private JsBridge bridge;

    @Before
    public void launch() throws Exception {
        // Cleared so getUriForFile maps this test's folders instead of an earlier test's paths.
        Field roots = FileProvider.class.getDeclaredField("sCache"); // roots of an earlier test's folders
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Static, so an armed exit would otherwise leak into the next test.
        MainAct.exitArmed = false;
        controller = Robolectric.buildActivity(MainAct.class).setup();
        act = controller.get();
        // Tests call the bridge directly, as page script would through the name Android.
        bridge = (JsBridge) shadowOf(act.webView).getJavascriptInterface("Android");
    }

    /**
     * Grants first, since the activity may check the permission again before acting; idling runs
     * what it posts.
     */
    private void answer(int code, boolean granted, String... permissions) {
        if (granted) {
            shadowOf(act.getApplication()).grantPermissions(permissions);
        }
        act.onRequestPermissionsResult(code, permissions, new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String js() {
        return shadowOf(act.webView).getLastEvaluatedJavascript();
    }

    /**
     * Idles first because the picker posts its dialog to the UI thread.
     */
    private AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An 8 by 8 image; assertPicture checks that width after the round trip.
     */
    private File image(File file, String format) throws Exception {
        assertTrue(ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, file));
        return file;
    }

    // onTakePictureOrOpenAlbumResult('SUCCESS','{"type":..,"data":<base64 of an image that decodes>}')
    private void assertPicture(String type) throws Exception {
        assertTrue(js(), js().startsWith("javascript:onTakePictureOrOpenAlbumResult('SUCCESS','"));
        // The JSON lies between "','" and the closing "')", which is 2 characters.
        JSONObject result = new JSONObject(js().substring(js().indexOf("','") + 3, js().length() - 2));
        assertEquals(type, result.getString("type"));
        byte[] data = Base64.getDecoder().decode(result.getString("data"));
        assertEquals(8, ImageIO.read(new ByteArrayInputStream(data)).getWidth());
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(act.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchLoadsLocalPageWithBridge() {
        assertTrue(act.webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, act.webView.getSettings().getMixedContentMode());
        assertEquals("file:///android_asset/javascript.html", shadowOf(act.webView).getLastLoadedUrl());
    }

    @Test
    public void clearCacheOnlyOnConfirm() {
        AppPrefs.getInstance(act).setToken("tok");
        act.webView.loadUrl("about:blank");
        bridge.actionClearWebViewCache();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("tok", AppPrefs.getInstance(act).getToken());
        assertEquals("about:blank", shadowOf(act.webView).getLastLoadedUrl());
        bridge.actionClearWebViewCache();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("", AppPrefs.getInstance(act).getToken());
        assertEquals(UrlConfig.baseUrl, shadowOf(act.webView).getLastLoadedUrl());
    }

    @Test
    public void photoSentSavedCancelledOrDenied() throws Exception {
        // Type 1 goes straight to the camera: snackLayout shows while request 1002 asks for
        // permission.
        bridge.actionTakePictureOrOpenAlbum("1");
        assertEquals(View.VISIBLE, act.snackLayout.getVisibility());
        answer(1002, false, Manifest.permission.CAMERA);
        assertEquals("javascript:onReceivePermissionResult('camera','DENIED')", js());
        // A later grant of the same request starts the capture.
        answer(1002, true, Manifest.permission.CAMERA);
        Intent capture = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Output goes through this FileProvider authority into the app's Pictures folder.
        assertEquals("caldaza.app.provider", ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        assertEquals(FileUtil.getImageDir(act), act.photoFile.getParent());
        // The photo file is written before the result arrives, as the camera would.
        image(act.photoFile, "jpg");
        shadowOf(act).receiveResult(capture, Activity.RESULT_OK, null);
        assertPicture("jpg");
        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Success also copies the photo to the shared Pictures folder under the same name.
        assertEquals(act.photoFile.length(), new File(album, act.photoFile.getName()).length());
        // A cancelled capture reports failure.
        shadowOf(act).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(js().startsWith(FAILED));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a file that is no image decodes to no bitmap
    public void albumSendsPickedPngOrFails() throws Exception {
        // Type 2 opens a chooser for images and PDFs; a file that decodes to no bitmap must fail.
        bridge.actionTakePictureOrOpenAlbum("2");
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        File png = image(new File(FileUtil.getImageDir(act), "a.png"), "png");
        Uri uri = FileProvider.getUriForFile(act, "caldaza.app.provider", png);
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        assertPicture("png");
        shadowOf(act).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(js().startsWith(FAILED));
        File pdf = new File(FileUtil.getImageDir(act), "a.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n".getBytes());
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(act, "caldaza.app.provider", pdf)));
        // A non-image failure carries a message argument.
        assertEquals(FAILED + ",'\u6240\u9009\u6587\u4ef6\u4e0d\u662f\u56fe\u7247')", js());
    }

    @Test
    public void pickerLeadsToAlbumCameraOrFailed() {
        // Empty type shows the picker: item 0 opens the album chooser, item 1 asks camera
        // permission with 1002, Cancel fails.
        bridge.actionTakePictureOrOpenAlbum("");
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(act).getNextStartedActivityForResult().intent.getAction());
        bridge.actionTakePictureOrOpenAlbum("");
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(1002, shadowOf(act).getLastRequestedPermission().requestCode);
        bridge.actionTakePictureOrOpenAlbum("");
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(js().startsWith(FAILED));
    }

    @Test
    public void locationGivesLastFix() throws Exception {
        // No fix yet gives an empty string; after grant 1003 the simulated GPS fix comes back as
        // JSON.
        bridge.actionStartLocation();
        assertEquals("", bridge.getLocation());
        answer(1003, true, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        fix(30.5, 114.25);
        assertEquals("{\"latitude\":30.5,\"longitude\":114.25}", bridge.getLocation());
    }

    @Test
    public void thirdPageShowsTitleLoadsUrlAndGoesBack() {
        bridge.actionLoadThirdUrl("https://example.com/", "Third");
        ThirdTitleWebAct third = Robolectric.buildActivity(ThirdTitleWebAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
        assertEquals("Third", ((TextView) third.findViewById(R.id.titleTxt)).getText().toString());
        assertEquals("https://example.com/", shadowOf((WebView) third.findViewById(R.id.webView)).getLastLoadedUrl());
        third.findViewById(R.id.backTxt).performClick();
        assertTrue(third.isFinishing());
    }

    @Test
    public void statusServiceReportsUntilStopped() throws Exception {
        // Port 0 picks a free port; the latch waits until the server listens.
        StatusServer server = new StatusServer(0);
        server.start();
        server.started.await();
        // socketUrl is static and is restored for other tests.
        String defaultUrl = UrlConfig.socketUrl;
        UrlConfig.socketUrl = "ws://127.0.0.1:" + server.getPort();
        bridge.actionStartWebSocketClient("tok", "uuid-1");
        // Grant 1004 starts the service with token, user id, interval 5000 and timeout 30000
        // extras.
        answer(1004, true, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = shadowOf(act.getApplication()).getNextStartedService();
        assertEquals("tok", intent.getStringExtra("token"));
        assertEquals(5000L, intent.getLongExtra("interval", 0));
        assertEquals(30000L, intent.getLongExtra("timeout", 0));
        // The fix comes before the service starts, so the first report carries latitude 22.5.
        fix(22.5, 113.5);
        // Built here because the recorded start does not run the service.
        ServiceController<AppStatusService> service = Robolectric.buildService(AppStatusService.class, intent).create().startCommand(0, 1);
        // Waits up to 200 x 50 ms = 10 s for the timer thread's first report.
        for (int i = 0; i < 200 && server.reports.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Restored before the asserts so a failure cannot leave it changed.
        UrlConfig.socketUrl = defaultUrl;
        JSONObject report = new JSONObject(server.reports.get(0));
        assertEquals("uuid-1", report.getString("buser_uuid"));
        assertEquals(22.5, report.getDouble("latitude"), 0);
        // Stopping from the page stops the same intent.
        bridge.actionStopWebSocketClient();
        assertEquals(intent, shadowOf(act.getApplication()).getNextStoppedService());
        service.destroy();
        // Destroy must close the socket; the server's connection list empties within 10 s.
        for (int i = 0; i < 200 && !server.getConnections().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.getConnections().isEmpty());
        server.stop();
    }

    @Test
    public void statusServiceNeedsToken() {
        // An empty token shows a toast and starts no service.
        bridge.actionStartWebSocketClient("", "");
        answer(1004, true, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act.getApplication()).getNextStartedService());
    }

    @Test
    public void phoneCallDials() {
        // Dial, not call: the number only goes into the dialer.
        bridge.actionPhoneCall("10086");
        answer(1005, true, Manifest.permission.CALL_PHONE);
        Intent dial = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getDataString().contains("10086"));
    }

    @Test
    public void incomingCallReachesPage() {
        bridge.actionInitPhoneCallListener();
        answer(1006, true, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        // A ringing state with a number must reach the page.
        shadowOf(act.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000000");
        assertEquals("javascript:onReceivePhoneCall('13800000000')", js());
    }

    @Test
    public void exitAndBack() {
        // Exit finishes this instance; testTxt finishes another.
        bridge.actionExitApp();
        assertTrue(act.isFinishing());
        MainAct other = Robolectric.buildActivity(MainAct.class).setup().get();
        other.findViewById(R.id.testTxt).performClick();
        assertTrue(other.isFinishing());
        act = Robolectric.buildActivity(MainAct.class).setup().get();
        // Back with page history goes back and leaves exit unarmed; without history it arms exit
        // with a toast, disarmed again within 1 s.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(act.webView).setCanGoBack(true);
        act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(act.webView).getGoBackInvocations());
        assertFalse(MainAct.exitArmed);
        shadowOf(act.webView).setCanGoBack(false);
        act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(MainAct.exitArmed);
        assertNotNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MainAct.exitArmed);
    }

    @Test
    public void resumeRecordsRegistrationAndWechatResults() {
        AppPrefs prefs = AppPrefs.getInstance(act);
        prefs.setToken("tok");
        prefs.setWechatLoginResult("code-1");
        prefs.setWechatLoginPending(true);
        controller.pause().resume();
        assertEquals(JPushInterface.getRegistrationID(act), prefs.getRegistrationId());
        assertEquals("javascript:onWechatLoginResult('SUCCESS',\"code-1\")", js());
        assertFalse(prefs.isWechatLoginPending());
        prefs.setWechatLoginResult("");
        prefs.setWechatLoginPending(true);
        controller.pause().resume();
        assertEquals("javascript:onWechatLoginResult('FAILED','')", js());
        prefs.setWechatPayResult("0");
        prefs.setWechatPayPending(true);
        controller.pause().resume();
        assertTrue(js().startsWith("javascript:onWechatPayResult("));
        assertFalse(prefs.isWechatPayPending());
    }
}
