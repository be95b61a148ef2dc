package c4;

import android.webkit.WebChromeClient;

/**
 * Adds nothing; every callback keeps WebChromeClient's default.
 */
public class AppWebChromeClient extends WebChromeClient {
}
