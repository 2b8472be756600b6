/*
 * Answers the WebView's and the service worker's GET requests for
 * https://start.vorsorge.example/bibliothek/<file>/<url> from the ZIM files in the library folder.
 * Everything else gets null and so goes on to the bridge.
 */
package team.prepper.app;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Liefert Inhalte der lokal gespeicherten ZIM-Dateien an den WebView. */
public final class BibliothekServer {

    static final String PRAEFIX = "/bibliothek/";

    private static File ordner;
    /** Geöffnete Dateien, je Dateiname, für die nächsten Anfragen. */
    private static final Map<String, ZimDatei> offen = new HashMap<>();

    private BibliothekServer() {}

    /** Setzt den Ordner der Bibliothek (null: keine Bibliothek). */
    static synchronized void ordnerSetzen(File neu) {
        ordner = neu;
        for (ZimDatei z : offen.values()) {
            try { z.close(); } catch (IOException egal) { /* schon zu */ }
        }
        offen.clear();
    }

    static synchronized File ordner() {
        return ordner;
    }

    /** Die ZIM-Datei mit diesem Namen im Ordner, oder null, wenn es sie dort nicht gibt. */
    static synchronized ZimDatei datei(String name) throws IOException {
        ZimDatei z = offen.get(name);
        if (z != null) return z;
        File f = ordner == null || name == null ? null : new File(ordner, name);
        // Der Name darf den Ordner nicht verlassen.
        if (f == null || !name.endsWith(".zim") || !f.isFile()
                || !f.getCanonicalFile().getParentFile().equals(ordner.getCanonicalFile())) {
            return null;
        }
        z = new ZimDatei(f);
        offen.put(name, z);
        return z;
    }

    /** Antwort auf eine Anfrage, oder null, wenn die Bibliothek nicht zuständig ist. */
    static WebResourceResponse antwort(WebResourceRequest anfrage) {
        Uri url = anfrage.getUrl();
        String pfad = url == null ? null : url.getPath();
        if (!"GET".equalsIgnoreCase(anfrage.getMethod())
                || !"start.vorsorge.example".equalsIgnoreCase(url.getHost())
                || pfad == null || !pfad.startsWith(PRAEFIX)) {
            return null;
        }
        String rest = pfad.substring(PRAEFIX.length());
        int schnitt = rest.indexOf('/');
        String name = schnitt < 0 ? rest : rest.substring(0, schnitt);
        String innen = schnitt < 0 ? "" : rest.substring(schnitt + 1);
        try {
            ZimDatei z = datei(name);
            if (z == null) return fehlt();
            ZimDatei.Eintrag e;
            ZimDatei.Blob b;
            synchronized (z) {
                e = innen.isEmpty() ? z.startseite() : z.findeUrl(innen);
                if (e == null) return fehlt();
                b = z.blob(e);
            }
            Map<String, String> kopf = new HashMap<>();
            kopf.put("Accept-Ranges", "bytes");
            String range = null;
            Map<String, String> anfrageKopf = anfrage.getRequestHeaders();
            if (anfrageKopf != null) {
                for (Map.Entry<String, String> k : anfrageKopf.entrySet()) {
                    if ("range".equalsIgnoreCase(k.getKey())) range = k.getValue();
                }
            }
            long[] bereich = ZimDatei.bereich(range, b.laenge);
            if (bereich == null) {
                kopf.put("Content-Length", String.valueOf(b.laenge));
                return new WebResourceResponse(b.mime, null, 200, "OK", kopf, b.daten);
            }
            kopf.put("Content-Range", "bytes " + bereich[0] + "-" + bereich[1] + "/" + b.laenge);
            kopf.put("Content-Length", String.valueOf(bereich[1] - bereich[0] + 1));
            return new WebResourceResponse(b.mime, null, 206, "Partial Content", kopf,
                    ZimDatei.webAusschnitt(b.daten, bereich[0], bereich[1]));
        } catch (IOException e) {
            Log.w("Prepper", "Bibliothek: " + e.getMessage());
            return fehlt();
        }
    }

    private static WebResourceResponse fehlt() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }
}
