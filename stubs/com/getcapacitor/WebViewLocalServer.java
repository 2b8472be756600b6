// Stand-in for the Capacitor bridge's local server. This build ships no web assets, so it
// serves nothing and hands every request on to the WebView (null).
package com.getcapacitor;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public class WebViewLocalServer {
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return null;
    }
}
