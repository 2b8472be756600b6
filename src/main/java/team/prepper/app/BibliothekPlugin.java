package team.prepper.app;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

// Listet die ZIM-Dateien der Bibliothek und sucht Titel in einer von ihnen.
@CapacitorPlugin(name = "Bibliothek")
public class BibliothekPlugin extends Plugin {

    @PluginMethod
    public void liste(PluginCall call) {
        JSArray dateien = new JSArray();
        File ordner = BibliothekServer.ordner();
        // The list is null when no folder is set or the listing fails. The call then still
        // resolves, with an empty dateien array.
        File[] alle = ordner == null ? null : ordner.listFiles((d, n) -> n.endsWith(".zim"));
        if (alle != null) {
            // Sorting the File objects orders the entries by path, so the list order does not
            // depend on the file system.
            Arrays.sort(alle);
            for (File f : alle) {
                try {
                    ZimDatei z = BibliothekServer.datei(f.getName());
                    // datei gives null when the name fails its checks, for example when the folder
                    // was changed in the meantime, and such a file is left out.
                    if (z == null) continue;
                    JSObject o = new JSObject();
                    synchronized (z) {
                        String titel = z.meta("Title");
                        ZimDatei.Eintrag start = z.startseite();
                        o.put("datei", f.getName());
                        o.put("groesse", f.length());
                        // A missing or empty Title falls back to the file name, so a file without
                        // that metadata shows as "test.zim".
                        o.put("titel", titel == null || titel.isEmpty() ? f.getName() : titel);
                        o.put("beschreibung", z.meta("Description"));
                        o.put("sprache", z.meta("Language"));
                        // start is null when the file has no main page; otherwise it looks like
                        // /bibliothek/test.zim/index.html.
                        o.put("start", start == null ? null : pfad(f.getName(), z.url(start)));
                    }
                    dateien.put(o);
                } catch (IOException keineZim) {
                    // keine (lesbare) ZIM-Datei → auslassen
                }
            }
        }
        JSObject r = new JSObject();
        r.put("dateien", dateien);
        call.resolve(r);
    }

    @PluginMethod
    public void suchen(PluginCall call) {
        // A missing datei reaches BibliothekServer.datei as null, which returns null, so the call
        // is rejected.
        String datei = call.getString("datei");
        try {
            ZimDatei z = BibliothekServer.datei(datei);
            if (z == null) { call.reject("Datei nicht in der Bibliothek: " + datei); return; }
            JSArray treffer = new JSArray();
            synchronized (z) {
                // The text defaults to empty and the limit to 20 hits.
                for (ZimDatei.Eintrag e : z.suche(call.getString("text", ""), call.getInt("max", 20))) {
                    JSObject t = new JSObject();
                    t.put("titel", e.anzeigeTitel());
                    t.put("url", pfad(datei, z.url(e)));
                    treffer.put(t);
                }
            }
            JSObject r = new JSObject();
            r.put("treffer", treffer);
            call.resolve(r);
        } catch (IOException e) {
            call.reject("Suche fehlgeschlagen: " + e.getMessage());
        }
    }

    /**
     * Nothing is encoded here. antwort splits on the first slash after the prefix, so datei must
     * not contain a slash.
     */
    private static String pfad(String datei, String url) {
        return BibliothekServer.PRAEFIX + datei + "/" + url;
    }
}
