/*
 * Calls BibliothekServer.antwort directly on a test.zim built in a temporary folder. It covers a
 * full reply, a ranged reply, a missing entry, a name that escapes the folder, an unknown file and
 * a foreign host. It then drives the Bibliothek plugin's liste and suchen through the bridge of a
 * started MainActivity. The first test sets the static library folder itself; the second relies on
 * the activity setting it to its external bibliothek folder.
 */
package team.prepper.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibliothekTest {
    private static final String BASIS = "https://start.vorsorge.example/bibliothek/";

    @Test
    public void antwortMitUndOhneBereich() throws Exception {
        File ordner = Files.createTempDirectory("bibliothek").toFile();
        ZimBauer.schreiben(ordner, "test.zim");
        // draussen.zim lies beside the library folder, not inside it, as the target of the escape
        // attempt below.
        Files.write(new File(ordner.getParentFile(), "draussen.zim").toPath(), new byte[0]);
        BibliothekServer.ordnerSetzen(ordner);

        // Map.of() is an empty header map, so there is no Range header and the reply is a full
        // 200.
        WebResourceResponse ganz = BibliothekServer.antwort(ZimBauer.anfrage(BASIS + "test.zim/bild.png", Map.of()));
        assertEquals(200, ganz.getStatusCode());
        assertEquals("image/png", ganz.getMimeType());
        // BILD holds 100 bytes, so Content-Length is "100".
        assertEquals("100", ganz.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(ZimBauer.BILD, ZimDatei.alles(ganz.getData()));

        WebResourceResponse teil = BibliothekServer.antwort(
                ZimBauer.anfrage(BASIS + "test.zim/bild.png", Map.of("Range", "bytes=10-19")));
        assertEquals(206, teil.getStatusCode());
        assertEquals("bytes 10-19/100", teil.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(ZimBauer.BILD, 10, 20), ZimDatei.alles(teil.getData()));

        assertEquals(404, BibliothekServer.antwort(ZimBauer.anfrage(BASIS + "test.zim/fehlt.html", null)).getStatusCode());
        // getPath decodes %2F to a slash, so the part before the first slash is "..". That name
        // fails the .zim check, datei returns null and the reply is 404.
        assertEquals(404, BibliothekServer.antwort(ZimBauer.anfrage(BASIS + "..%2Fdraussen.zim/", null)).getStatusCode());
        // anders.zim does not exist in the folder, so the isFile check fails and the reply is 404.
        assertEquals(404, BibliothekServer.antwort(ZimBauer.anfrage(BASIS + "anders.zim/", null)).getStatusCode());
        // A foreign host gets null, not 404, so the request would go on to the bridge.
        assertNull(BibliothekServer.antwort(ZimBauer.anfrage("https://example.org/bibliothek/test.zim/", null)));
    }

    @Test
    public void listeUndSuchenUeberDieBruecke() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File ordner = a.getExternalFilesDir("bibliothek");
        ZimBauer.schreiben(ordner, "test.zim");
        // kaputt.zim holds 100 zero bytes and is expected to be left out, so only one entry
        // remains.
        Files.write(new File(ordner, "kaputt.zim").toPath(), new byte[100]);

        PluginCall liste = new PluginCall(new JSObject());
        a.getBridge().callPluginMethod("Bibliothek", "liste", liste);
        assertEquals(1, liste.getResult().getJSONArray("dateien").length());
        JSONObject d = liste.getResult().getJSONArray("dateien").getJSONObject(0);
        assertEquals("Testbibliothek", d.getString("titel"));
        assertEquals("de", d.getString("sprache"));
        // start is the prefix, the file name, a slash and the main page's URL.
        assertEquals("/bibliothek/test.zim/index.html", d.getString("start"));

        // "bi" is expected to match the title "Bild"; max is not given, so the limit falls back to
        // 20.
        PluginCall suchen = new PluginCall(new JSObject("{\"datei\":\"test.zim\",\"text\":\"bi\"}"));
        a.getBridge().callPluginMethod("Bibliothek", "suchen", suchen);
        JSONObject t = suchen.getResult().getJSONArray("treffer").getJSONObject(0);
        assertEquals("Bild", t.getString("titel"));
        assertEquals("/bibliothek/test.zim/bild.png", t.getString("url"));

        PluginCall fremd = new PluginCall(new JSObject("{\"datei\":\"fehlt.zim\",\"text\":\"bi\"}"));
        a.getBridge().callPluginMethod("Bibliothek", "suchen", fremd);
        // A file that is not in the folder is rejected, not resolved with an empty hit list.
        assertNotNull(fremd.getRejection());
    }
}
