/*
 * Starts a full MainActivity under Robolectric and checks it through the Capacitor bridge. The
 * first test checks which plugins are registered and in what order, and that the WebView client
 * passes /bibliothek/ requests to the ZIM server while handing others on. The second test checks
 * that the Widget plugin's setzen redraws a widget already placed on the home screen.
 */
package team.prepper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startRegistriertPluginsUndFragtZuerstDieBibliothek() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = a.getBridge();
        List<String> namen = new ArrayList<>();
        bridge.getPluginNames().forEach(namen::add);
        // The exact list fixes both which plugins the bridge holds and the order in which
        // getPluginNames yields them.
        assertEquals(List.of("Herkunft", "Biometrie", "Dokumente", "Widget", "Bibliothek"), namen);

        // The ZIM file goes into the app's external bibliothek folder. The 200 below holds only if
        // the activity set that folder as the library.
        ZimBauer.schreiben(a.getExternalFilesDir("bibliothek"), "test.zim");
        WebViewClient client = shadowOf(bridge.getWebView()).getWebViewClient();
        // An empty path after the file name asks for the main page, so 200 means index.html was
        // found and served.
        assertEquals(200, client.shouldInterceptRequest(bridge.getWebView(),
                ZimBauer.anfrage("https://start.vorsorge.example/bibliothek/test.zim/", null)).getStatusCode());
        // null means the library declined the request, so it goes on to the bridge.
        assertNull(client.shouldInterceptRequest(bridge.getWebView(),
                ZimBauer.anfrage("https://start.vorsorge.example/index.html", null)));
    }

    @Test
    public void widgetSetzenZeichnetDasWidget() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The widget is placed before any data is set, so its first view must show the empty-state
        // text.
        int id = shadowOf(AppWidgetManager.getInstance(a)).createWidget(PrepperWidget.class, R.layout.widget_prepper);
        View leer = shadowOf(AppWidgetManager.getInstance(a)).getViewFor(id);
        assertEquals(a.getString(R.string.widget_leer), ((TextView) leer.findViewById(R.id.w_unter)).getText().toString());

        PluginCall call = new PluginCall(new JSObject("{\"tage\":5,\"ort\":\"Berlin\",\"engpass\":\"Wasser\",\"familie\":\"alle da\",\"familieArt\":\"ok\"}"));
        a.getBridge().callPluginMethod("Widget", "setzen", call);
        assertNotNull(call.getResult());
        View v = shadowOf(AppWidgetManager.getInstance(a)).getViewFor(id);
        TextView tage = v.findViewById(R.id.w_tage);
        assertEquals("5", tage.getText().toString());
        // The colour is checked as an exact ARGB value, so changing the colour for this count
        // means updating this line.
        assertEquals(0xFFF5A524, tage.getCurrentTextColor());
        // Place and bottleneck are expected to be joined by a middle dot in the subtitle.
        assertEquals("Berlin · Wasser", ((TextView) v.findViewById(R.id.w_unter)).getText().toString());
        // With familieArt "ok" the warning row is expected to be hidden.
        assertEquals(View.GONE, v.findViewById(R.id.w_warnung).getVisibility());
    }
}
