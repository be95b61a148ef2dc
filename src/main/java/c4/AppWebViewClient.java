package c4;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppWebViewClient extends WebViewClient {
    // pages stay in the WebView
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // False lets the WebView load every link, other hosts included.
        return false;
    }
}
