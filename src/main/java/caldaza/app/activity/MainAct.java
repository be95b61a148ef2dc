package caldaza.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import b4.BitmapUtil;
import b4.CacheCleaner;
import b4.FileUtil;
import b4.StringUtil;
import b4.ToastUtil;
import b4.WechatResultHolder;

import c3.ImagePicker;

import c4.AppWebChromeClient;
import c4.AppWebViewClient;
import c4.JsBridge;
import c4.JsBridge.BridgeListener;

import cn.jpush.android.api.JPushInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import caldaza.app.R;
import caldaza.app.service.AppStatusService;

import org.json.JSONException;
import org.json.JSONObject;

import t3.BaseActivity;

import u3.AppConfig;

import v3.UrlConfig;

import y3.AppPrefs;

public class MainAct extends BaseActivity implements BridgeListener, ImagePicker.ImagePickerListener {
    public JsBridge jsBridge;
    public WebView webView;
    public Intent serviceIntent;
    public String phoneNumber;
    public Uri photoUri;
    public File photoFile;
    public static boolean exitArmed = false;
    @SuppressLint("HandlerLeak")
    public Handler exitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            exitArmed = false;
        }
    };
    public LinearLayout snackLayout;
    public TextView snackTitle;
    public TextView snackMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        jsBridge = new JsBridge(this);
        jsBridge.setListener(this);
        initWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        jsBridge.release();
        stopStatusService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                exitBy2Click();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String permission = "";
        String resultStatus = "";
        switch (requestCode) {
            case 1002:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("caget", "");
                    takePhoto();
                } else {
                    Log.e("caget", "");
                    ToastUtil.show(this, "");
                }
                permission = "camera";
                break;
            case 1003:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("caget", "");
                    jsBridge.startLocation();
                } else {
                    Log.e("caget", "");
                    ToastUtil.show(this, "");
                }
                permission = "location";
                break;
            case 1004:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("caget", "");
                    startStatusService();
                } else {
                    Log.e("caget", "");
                    ToastUtil.show(this, "");
                }
                permission = "location";
                break;
            case 1005:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("caget", "");
                    dialPhone();
                } else {
                    Log.e("caget", "");
                    ToastUtil.show(this, "");
                }
                permission = "call";
                break;
            case 1006:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("caget", "");
                    startPhoneStateListener();
                } else {
                    Log.e("caget", "");
                    ToastUtil.show(this, "");
                }
                permission = "phonestate";
                break;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            resultStatus = "GRANTED";
        } else {
            resultStatus = "DENIED";
        }
        hideSnack();
        webView.evaluateJavascript("javascript:onReceivePermissionResult('" + permission + "','" + resultStatus + "')", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                Bitmap bitmap = BitmapUtil.decode(this, photoUri);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] imageBytes = baos.toByteArray();
                String base64Image = new String(Base64.encode(imageBytes, Base64.NO_WRAP));
                bitmap.recycle();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", "jpg");
                    jsonObject.put("data", base64Image);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                String jsonString = jsonObject.toString();
                webView.evaluateJavascript("javascript:onTakePictureOrOpenAlbumResult('" + "SUCCESS" + "','" + jsonString + "')", null);
                ToastUtil.show(this, "");
                try {
                    FileUtil.saveToAlbum(this, photoFile);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            } else {
                webView.evaluateJavascript("javascript:onTakePictureOrOpenAlbumResult('" + "FAILED" + "','" + "\u7528\u6237\u53d6\u6d88\u62cd\u7167" + "')", null);
                ToastUtil.show(this, "\u7528\u6237\u53d6\u6d88\u62cd\u7167");
            }
        } else if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    Bitmap bitmap = BitmapUtil.decode(this, uri);
                    if (bitmap == null) { // a picked PDF is no image
                        webView.evaluateJavascript("javascript:onTakePictureOrOpenAlbumResult('" + "FAILED" + "','" + "\u6240\u9009\u6587\u4ef6\u4e0d\u662f\u56fe\u7247" + "')", null);
                        ToastUtil.show(this, "\u6240\u9009\u6587\u4ef6\u4e0d\u662f\u56fe\u7247");
                        return;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    String imageType = BitmapUtil.getImageType(this, uri);
                    if (imageType.equals("png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    }
                    byte[] imageBytes = baos.toByteArray();
                    String base64Image = new String(Base64.encode(imageBytes, Base64.NO_WRAP));
                    bitmap.recycle();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", imageType);
                        jsonObject.put("data", base64Image);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    String jsonString = jsonObject.toString();
                    webView.evaluateJavascript("javascript:onTakePictureOrOpenAlbumResult('" + "SUCCESS" + "','" + jsonString + "')", null);
                    ToastUtil.show(this, "\u9009\u62e9\u7167\u7247\u6210\u529f");
                }
            } else {
                webView.evaluateJavascript("javascript:onTakePictureOrOpenAlbumResult('" + "FAILED" + "','" + "\u7528\u6237\u53d6\u6d88\u9009\u62e9\u7167\u7247" + "')", null);
                ToastUtil.show(this, "\u7528\u6237\u53d6\u6d88\u9009\u62e9\u7167\u7247");
            }
        }
    }

    // 请求拨打电话
    public final void dialPhone() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("" + this.phoneNumber));
        startActivity(intent);
    }

    public final void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            showSnack("\u76f8\u673a\u6743\u9650\u4f7f\u7528\u8bf4\u660e",
                    "\u7528\u4e8e\u62cd\u7167\u4e0a\u4f20\u9001\u8fbe\u51ed\u8bc1\u7b49\u573a\u666f");
        }
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        String[] permissionArray = permissions.toArray(new String[0]);
        ActivityCompat.requestPermissions(this, permissionArray, 1002);
    }

    public final void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            showSnack("\u5b9a\u4f4d\u6743\u9650\u4f7f\u7528\u8bf4\u660e",
                    "\u7528\u4e8e\u5c31\u8fd1\u6d3e\u53d1\u3001\u5206\u53d1\u8ba2\u5355\u3001\u8ddf\u8e2a\u7528\u6237\u5b9e\u65f6\u4f4d\u7f6e\u7b49\u573a\u666f");
        }
        List<String> permissions = new ArrayList<>();
        // 定位
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.WRITE_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
            permissions.add(Manifest.permission.SCHEDULE_EXACT_ALARM);
            permissions.add(Manifest.permission.USE_EXACT_ALARM);
        }
        String[] permissionArray = permissions.toArray(new String[0]);
        ActivityCompat.requestPermissions(this, permissionArray, 1003);
    }

    public final void requestCallPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
            showSnack("\u7535\u8bdd\u6743\u9650\u4f7f\u7528\u8bf4\u660e",
                    "\u7528\u4e8e\u8c03\u7528\u7cfb\u7edf\u62e8\u6253\u7535\u8bdd\uff0c\u5feb\u901f\u62e8\u53f7");
        }
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CALL_PHONE);
        String[] permissionArray = permissions.toArray(new String[0]);
        ActivityCompat.requestPermissions(this, permissionArray, 1005);
    }

    public final void requestPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            showSnack("\u7535\u8bdd\u6743\u9650\u4f7f\u7528\u8bf4\u660e",
                    "\u7528\u4e8e\u63a5\u6536\u7535\u8bdd\u5f39\u5355\u7b49\u573a\u666f");
        }
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.READ_CALL_LOG);
        String[] permissionArray = permissions.toArray(new String[0]);
        ActivityCompat.requestPermissions(this, permissionArray, 1006);
    }

    public final void requestStatusServicePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            showSnack("\u5b9a\u4f4d\u6743\u9650\u4f7f\u7528\u8bf4\u660e",
                    "\u7528\u4e8e\u5c31\u8fd1\u6d3e\u53d1\u3001\u5206\u53d1\u8ba2\u5355\u3001\u8ddf\u8e2a\u7528\u6237\u5b9e\u65f6\u4f4d\u7f6e\u7b49\u573a\u666f");
        }
        List<String> permissions = new ArrayList<>();
        // 定位
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.WRITE_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13
            permissions.add(Manifest.permission.SCHEDULE_EXACT_ALARM);
            permissions.add(Manifest.permission.USE_EXACT_ALARM);
        }
        String[] permissionArray = permissions.toArray(new String[0]);
        ActivityCompat.requestPermissions(this, permissionArray, 1004);
    }

    public final void startStatusService() {
        String token = AppPrefs.getInstance(this).getToken();
        String buserUuid = AppPrefs.getInstance(this).getBuserUuid();
        if (StringUtil.isEmpty(token) || StringUtil.isEmpty(buserUuid)) {
            ToastUtil.show(this, "\u7528\u6237token\u4e3a\u7a7a\u6216buser_uuid\u4e3a\u7a7a");
        } else {
            serviceIntent = new Intent(getApplicationContext(), AppStatusService.class);
            serviceIntent.putExtra("token", token);
            serviceIntent.putExtra("buser_uuid", buserUuid);
            serviceIntent.putExtra("interval", 5000L);
            serviceIntent.putExtra("timeout", 30000L);
            serviceIntent.putExtra("location_uri", "");
            startService(serviceIntent);
        }
    }

    // hands a ringing call's number to the page
    public final void startPhoneStateListener() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String number) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    webView.evaluateJavascript("javascript:onReceivePhoneCall('" + number + "')", null);
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public final void stopStatusService() {
        if (serviceIntent != null) {
            stopService(serviceIntent);
            serviceIntent = null;
        }
    }

    public final void takePhoto() {
        String defaultFileName = new SimpleDateFormat("").format(new Date()) + ".jpg";
        String folderPath = FileUtil.getImageDir(this);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoFile = new File(folderPath, defaultFileName);
        photoUri = FileProvider.getUriForFile(this, "caldaza.app.provider", photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 1000);
    }

    public final void openFilePicker() {
        String[] fileTypes = {"image/*", "application/pdf"};
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, fileTypes);
        Intent chooser = Intent.createChooser(intent, "");
        startActivityForResult(chooser, 1001);
    }

    @Override
    public void handleJsAction(String action, String data1, String data2) {
        if (action.equals("actionClearWebViewCache")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showClearCacheDialog();
                }
            });
        } else if (action.equals("WXLoginResult")) {
            WechatResultHolder.save("");
            if (StringUtil.isEmpty(data1)) {
                webView.evaluateJavascript("javascript:onWechatLoginResult('" + "FAILED" + "','" + "" + "')", null);
            } else {
                webView.evaluateJavascript("javascript:onWechatLoginResult('" + "SUCCESS" + "'," + JSONObject.quote(data1) + ")", null);
            }
        } else if (action.equals("WXPayResult")) {
            WechatResultHolder.save("");
            if ("".equals(data1)) {
                webView.evaluateJavascript("javascript:onWechatPayResult('" + "FAILED" + "')", null);
            } else if ("".equals(data1)) {
                webView.evaluateJavascript("javascript:onWechatPayResult('" + "FAILED" + "')", null);
            } else {
                webView.evaluateJavascript("javascript:onWechatPayResult('" + "SUCCESS" + "')", null);
            }
        } else if (action.equals("actionTakePictureOrOpenAlbum")) {
            if (data1.equals("1")) { // 拍照
                requestCameraPermission();
            } else if (data1.equals("2")) { // 相册
                openFilePicker();
            } else {
                ImagePicker.show(this, this, null);
            }
        } else if (action.equals("actionStartLocation")) { // 开启定位
            requestLocationPermission();
        } else if (action.equals("actionLoadThirdUrl")) { // 第三方的WebView
            ThirdTitleWebAct.start(this, data1, data2);
        } else if (action.equals("actionStartWebSocketClient")) {
            requestStatusServicePermission();
        } else if (action.equals("actionStopWebSocketClient")) {
            if (serviceIntent != null) {
                stopService(serviceIntent);
            }
        } else if (action.equals("actionPhoneCall")) {
            this.phoneNumber = data1;
            requestCallPermission();
        } else if (action.equals("actionInitPhoneCallListener")) {
            requestPhoneStatePermission();
        } else if (action.equals("actionExitApp")) {
            finish();
        }
    }

    @Override
    public void onPickerChoice(int choiceCode) {
        switch (choiceCode) {
            case 100:
                openFilePicker();
                break;
            case 200:
                requestCameraPermission();
                break;
            case 300:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript("javascript:onTakePictureOrOpenAlbumResult('" + "FAILED" + "','" + "" + "')", null);
                        ToastUtil.show(MainAct.this, "");
                    }
                });
                break;
        }
    }

    // 显示清理缓存对话框
    public final void showClearCacheDialog() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("\u6e05\u7406\u7f13\u5b58\u5c06\u4f1a\u6e05\u7406\u6240\u6709\u7684\u7528\u6237\u4fe1\u606f\uff0c\u786e\u5b9a\u8981\u6e05\u7406\u5417\uff1f")
                .setIcon(R.drawable.logo)
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CacheCleaner.clearAll(MainAct.this);
                        webView.clearHistory();
                        // 清除表单数据
                        webView.clearFormData();
                        // 清除网页访问的缓存
                        webView.clearCache(true);
                        webView.loadUrl(UrlConfig.baseUrl);
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!StringUtil.isEmpty(AppPrefs.getInstance(this).getToken())) {
            String registrationId = JPushInterface.getRegistrationID(this);
            AppPrefs.getInstance(this).setRegistrationId(registrationId);
        }
        if (AppPrefs.getInstance(this).isWechatLoginPending()) {
            AppPrefs.getInstance(this).setWechatLoginPending(false);
            handleJsAction("WXLoginResult", AppPrefs.getInstance(this).getWechatLoginResult(), null);
        }
        if (AppPrefs.getInstance(this).isWechatPayPending()) {
            AppPrefs.getInstance(this).setWechatPayPending(false);
            handleJsAction("WXPayResult", AppPrefs.getInstance(this).getWechatPayResult(), null);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void initWebView() {
        RelativeLayout titleLayout = findViewById(R.id.titleLayout);
        TextView testTxt = findViewById(R.id.testTxt);
        testTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jsBridge.actionExitApp();
            }
        });
        snackLayout = findViewById(R.id.snackLayout);
        snackTitle = findViewById(R.id.snacl_bar_title);
        snackMsg = findViewById(R.id.snacl_bar_msg);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.addJavascriptInterface(jsBridge, "Android");
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        webView.getSettings().setTextZoom(100);
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        webView.clearCache(true);
        webView.clearHistory();
        if (AppConfig.mode == 1) {
            webView.loadUrl(UrlConfig.baseUrl);
        } else if (AppConfig.mode == 2) {
            webView.loadUrl(UrlConfig.baseUrl);
        } else {
            webView.loadUrl("file:///android_asset/javascript.html");
        }
    }

    public final void showSnack(String msgTitle, String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackLayout.setVisibility(View.VISIBLE);
                snackTitle.setText(msgTitle);
                snackMsg.setText(msg);
            }
        });
    }

    public final void hideSnack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snackLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    public final void exitBy2Click() {
        if (!exitArmed) {
            exitArmed = true;
            Toast.makeText(getApplicationContext(), "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u7a0b\u5e8f", Toast.LENGTH_SHORT).show();
            exitHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            this.finish();
            System.exit(0);
        }
    }
}
