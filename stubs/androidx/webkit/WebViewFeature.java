// Stand-in for AndroidX WebKit's feature check: the platform WebView offers none of the
// provider features, so every check answers false.
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_AUTHENTICATION = "WEB_AUTHENTICATION";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
