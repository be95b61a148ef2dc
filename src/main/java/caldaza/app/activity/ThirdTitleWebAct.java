package caldaza.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import c4.AppWebViewClient;

import caldaza.app.R;

import t3.BaseActivity;

public class ThirdTitleWebAct extends BaseActivity {
    /**
     * Url and title travel as intent extras.
     */
    public static void start(Context context, String url, String title) {
        context.startActivity(new Intent(context, ThirdTitleWebAct.class)
                .putExtra("url", url).putExtra("title", title));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_web);
        ((TextView) findViewById(R.id.titleTxt)).setText(getIntent().getStringExtra("title"));
        // Back only finishes this screen; page history is not walked.
        findViewById(R.id.backTxt).setOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a client, links would leave for an outside browser; AppWebViewClient keeps them
        // here.
        webView.setWebViewClient(new AppWebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
