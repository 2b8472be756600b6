/*
 * Takes files as Base64 and a page as HTML from the web app and hands them to the system. teilen
 * writes the files into a cache subfolder, exposes them through a FileProvider and opens the share
 * chooser. drucken renders the HTML in an offscreen WebView and passes it to the print service.
 * The share folder is emptied at the start of each call, so files from a previous share are
 * removed when a new one begins.
 */
package team.prepper.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

// Teilt und druckt Dokumente(-Seiten), die die Web-App als Base64 bzw. HTML übergibt.
@CapacitorPlugin(name = "Dokumente")
public class DokumentePlugin extends Plugin {

    @PluginMethod
    public void teilen(PluginCall call) {
        JSArray dateien = call.getArray("dateien");
        String titel = call.getString("titel", "Prepper");
        if (dateien == null || dateien.length() == 0) { call.reject("keine Dateien"); return; }
        try {
            Context ctx = getContext();
            // getUriForFile below throws if the provider's configured paths do not cover this
            // folder, which ends in the reject.
            File ordner = new File(ctx.getCacheDir(), "teilen");
            if (ordner.exists()) { File[] alt = ordner.listFiles(); if (alt != null) for (File f : alt) f.delete(); }
            else ordner.mkdirs();

            ArrayList<Uri> uris = new ArrayList<>();
            String typ0 = null; boolean gemischt = false;
            for (int i = 0; i < dateien.length(); i++) {
                JSONObject d = dateien.getJSONObject(i);
                // A missing name becomes Dokument-1.jpg, Dokument-2.jpg and so on. Backslash,
                // slash, colon, asterisk, question mark, quote, angle brackets and pipe are
                // replaced by underscores. Two entries with the same name overwrite one file, and
                // the list then holds its URI twice.
                String name = d.optString("name", "Dokument-" + (i + 1) + ".jpg").replaceAll("[\\\\/:*?\"<>|]", "_");
                // A missing base64 key throws JSONException and invalid Base64 throws
                // IllegalArgumentException; either one rejects the whole call.
                byte[] bytes = Base64.decode(d.getString("base64"), Base64.DEFAULT);
                File f = new File(ordner, name);
                try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
                uris.add(FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f));
                String t = d.optString("typ", "image/jpeg");
                // Records whether the entries differ in type: for example, image/jpeg followed by
                // image/png sets gemischt.
                if (typ0 == null) typ0 = t; else if (!typ0.equals(t)) gemischt = true;
            }

            Intent send;
            if (uris.size() == 1) {
                send = new Intent(Intent.ACTION_SEND);
                send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                send = new Intent(Intent.ACTION_SEND_MULTIPLE);
                send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            send.setType(gemischt ? "image/*" : typ0);
            send.putExtra(Intent.EXTRA_SUBJECT, titel);
            // Read permission is added to both the send intent and the chooser, so the chosen app
            // can open the content URIs.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, titel);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(chooser);
            // Resolves as soon as the chooser is started, not when sharing finishes.
            call.resolve();
        } catch (Exception e) {
            call.reject("Teilen fehlgeschlagen: " + e.getMessage());
        }
    }

    // Drucken: lädt das (vom Web erzeugte, eigenständige HTML-)Dokument in eine unsichtbare
    // WebView und gibt sie ans System-Drucken weiter.
    private WebView druckWeb;

    @PluginMethod
    public void drucken(PluginCall call) {
        String html = call.getString("html");
        String titel = call.getString("titel", "Prepper");
        if (html == null || html.isEmpty()) { call.reject("kein Inhalt"); return; }
        // The WebView is created and loaded on the main looper, as WebView requires.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                WebView w = new WebView(getContext());
                this.druckWeb = w; // Referenz halten bis gedruckt
                w.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView view, String url) {
                        // Printing starts 500 ms after onPageFinished, using an adapter created
                        // from the loaded view.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                                PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(titel);
                                pm.print(titel, adapter, new PrintAttributes.Builder().build());
                                // Resolves once the job is handed to the print service, not when
                                // printing completes.
                                call.resolve();
                            } catch (Exception e) {
                                call.reject("Drucken fehlgeschlagen: " + e.getMessage());
                            }
                        }, 500);
                    }
                });
                // Relative URLs inside the HTML resolve against this base URL.
                w.loadDataWithBaseURL("https://start.vorrat.example/", html, "text/html", "utf-8", null);
            } catch (Exception e) {
                call.reject("Drucken fehlgeschlagen: " + e.getMessage());
            }
        });
    }
}
