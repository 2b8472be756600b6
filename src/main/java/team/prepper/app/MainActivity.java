/*
 * Sets up the Capacitor activity that hosts the app's web content. In onCreate it registers the
 * native plugins and lets the base class build the bridge. It then enables WebAuthn and installs
 * request interception on both the WebView client and the service worker client. Intercepted
 * requests go first to BibliothekServer, which is given the app's external "bibliothek" folder,
 * and otherwise fall back to the bridge's own handling. onResume silences any siren that
 * PrepperMessagingService is playing.
 */
package team.prepper.app;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Prepper als App (Capacitor): registriert die nativen Plugins, hängt die
 * lokal gespeicherte Bibliothek in den WebView ein und schaltet WebAuthn frei.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins vor super.onCreate() registrieren.
        registerPlugin(HerkunftPlugin.class);
        registerPlugin(BiometriePlugin.class);
        registerPlugin(DokumentePlugin.class);
        registerPlugin(WidgetPlugin.class);
        registerPlugin(BibliothekPlugin.class);
        super.onCreate(savedInstanceState);
        // Both calls come after super.onCreate() because they need the bridge and its WebView,
        // which the base class creates there; each returns quietly if the bridge is null.
        webAuthnFreischalten();
        bibliothekEinhaengen();
    }

    /**
     * Leitet Anfragen zuerst an die lokale Bibliothek weiter – im WebView wie im
     * Service Worker – und versucht die Startseite nach einem Ladefehler einmal
     * erneut.
     */
    private void bibliothekEinhaengen() {
        final Bridge bridge = getBridge();
        if (bridge == null) {
            return;
        }
        // The folder is set before the clients below are installed, so the first intercepted
        // request can already use it.
        BibliothekServer.ordnerSetzen(getExternalFilesDir("bibliothek"));
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            // This per-client flag is shared by the error callback and the two delayed tasks; all
            // of them run on the UI thread, so no locking is used.
            private boolean nochmalVersucht = false;

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A non-null answer from the library is returned as is; null hands the request to
                // the bridge's normal handling.
                WebResourceResponse b = BibliothekServer.antwort(request);
                if (b != null) {
                    return b;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Uri url = request.getUrl();
                // Nur die Startseite (nicht die Fehlerseite) und nur einmal je 20 Sekunden neu laden.
                boolean startseite = request.isForMainFrame()
                        && !nochmalVersucht
                        && url != null
                        && "start.vorsorge.example".equalsIgnoreCase(url.getHost())
                        && (url.getPath() == null || !url.getPath().endsWith("/fehler.html"));
                // Example: a main-frame error on the start host at t=0 schedules a reload at 0.4
                // s. If that reload fails too, the flag is still set and the error goes to the
                // base class. After 20 s the flag clears, and the next failure retries again.
                if (startseite) {
                    nochmalVersucht = true;
                    Log.i("Prepper", "Startseite: Fehler " + error.getErrorCode() + " — zweiter Versuch");
                    String adresse = url.toString();
                    view.postDelayed(() -> view.loadUrl(adresse), 400);
                    view.postDelayed(() -> nochmalVersucht = false, 20000);
                    return;
                }
                super.onReceivedError(view, request, error);
            }
        });
        // Auch Anfragen des Service Workers gehen zuerst an die Bibliothek,
        // sonst an den lokalen Server der Brücke.
        try {
            ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    WebResourceResponse b = BibliothekServer.antwort(request);
                    if (b != null) {
                        return b;
                    }
                    // Service worker fetches that the library does not answer go to the bridge's
                    // local server, just as page requests reach the bridge's handling.
                    return bridge.getLocalServer().shouldInterceptRequest(request);
                }
            });
        } catch (Throwable t) {
            // Ohne Service-Worker-Abfangen bleibt es beim WebView-Client.
            Log.w("Prepper", "Service-Worker-Abfangen nicht verfuegbar: " + t.getMessage());
        }
    }

    /** Sobald die App wieder im Vordergrund ist, verstummt die Sirene. */
    @Override
    public void onResume() {
        super.onResume();
        // This releases the latch that keeps the messaging service waiting, so the siren ends as
        // soon as the user returns to the app.
        PrepperMessagingService.sireneStoppen();
    }

    /**
     * Schaltet WebAuthn (Passkeys) im WebView frei, sofern die WebView-Version
     * es unterstützt; sonst bleibt alles wie bisher.
     */
    private void webAuthnFreischalten() {
        try {
            WebView web = (getBridge() != null) ? getBridge().getWebView() : null;
            // The feature check comes first because the androidx setter throws on WebViews without
            // this feature; the catch covers any other error so startup continues.
            if (web != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                WebSettingsCompat.setWebAuthenticationSupport(
                        web.getSettings(), WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
            }
        } catch (Throwable t) {
            Log.w("Prepper", "WebAuthn im WebView nicht verfuegbar: " + t.getMessage());
        }
    }
}
