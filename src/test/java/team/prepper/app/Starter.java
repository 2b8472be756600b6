/*
 * Runs rather than checks. It starts MainActivity, prints the bridge's plugin names, writes
 * beispiel.zim into the external library folder, and prints the status, MIME type and UTF-8 body
 * of the reply for that file's main page. It asserts nothing, so it fails only when an exception
 * is thrown.
 */
package team.prepper.app;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Startet MainActivity unter Robolectric, wie es der Host täte (README: App starten). */
@RunWith(RobolectricTestRunner.class)
public class Starter {

    @Test
    public void starten() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Plugins: " + String.join(", ", a.getBridge().getPluginNames()));
        ZimBauer.schreiben(a.getExternalFilesDir("bibliothek"), "beispiel.zim");
        WebResourceResponse r = BibliothekServer.antwort(
                ZimBauer.anfrage("https://start.vorsorge.example/bibliothek/beispiel.zim/", null));
        System.out.println("Bibliothek: " + r.getStatusCode() + " " + r.getMimeType() + " "
                + new String(ZimDatei.alles(r.getData()), "UTF-8"));
    }
}
