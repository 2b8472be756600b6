// Stand-in for AndroidX WebKit's WebSettingsCompat: like the real setter on a WebView without the
// feature, it throws.
package androidx.webkit;

import android.webkit.WebSettings;

public final class WebSettingsCompat {
    public static final int WEB_AUTHENTICATION_SUPPORT_FOR_APP = 1;

    private WebSettingsCompat() {
    }

    public static void setWebAuthenticationSupport(WebSettings settings, int support) {
        throw new UnsupportedOperationException("WEB_AUTHENTICATION");
    }
}
