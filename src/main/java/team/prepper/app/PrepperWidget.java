/*
 * Renders the home-screen widget from two SharedPreferences entries. The first is the JSON
 * snapshot and timestamp written by WidgetPlugin; the second is the latest warning title and time
 * written by warnungMerken from the messaging service. Each redraw, whether from the system's
 * onUpdate or from alleAktualisieren, builds one RemoteViews in bauen and applies it to every
 * widget instance. Tapping a widget area opens MainActivity with a deep link to the matching
 * section.
 */
package team.prepper.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Startbildschirm-Widget. Die Daten kommen als fertiges JSON über
 * {@link WidgetPlugin}; das Widget zeichnet sie nur.
 */
public class PrepperWidget extends AppWidgetProvider {

    /**
     * The preferences file name is shared with WidgetPlugin, so both classes read and write the
     * same store.
     */
    static final String ABLAGE = "prepper.widget";

    /** Nach 24 Stunden blendet das Widget die Warnung aus. */
    private static final long WARNUNG_GUELTIG_MS = 24L * 60 * 60 * 1000;

    private static final int GRUEN = 0xFF5BD47A;
    private static final int GELB = 0xFFF5A524;
    private static final int ROT = 0xFFFF5A5A;
    private static final int GRAU = 0xFFB8C0CC;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Every instance gets the same view; there is no per-instance configuration.
        for (int id : ids) {
            mgr.updateAppWidget(id, bauen(ctx));
        }
    }

    /** Zeichnet alle Widgets neu, z. B. wenn neue Daten da sind. */
    static void alleAktualisieren(Context ctx) {
        // Errors are logged and swallowed, so a failing redraw never breaks the plugin call or the
        // incoming message that triggered it.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PrepperWidget.class));
            if (ids != null && ids.length > 0) {
                mgr.updateAppWidget(ids, bauen(ctx));
            }
        } catch (Throwable t) {
            Log.w("Prepper", "Widget: " + t.getMessage());
        }
    }

    /** Merkt sich die letzte Warnung samt Zeitpunkt und zeichnet die Widgets neu. */
    static void warnungMerken(Context ctx, String titel) {
        ctx.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).edit()
                .putString("warnung", titel)
                .putLong("warnungZeit", System.currentTimeMillis())
                .apply();
        alleAktualisieren(ctx);
    }

    private static RemoteViews bauen(Context ctx) {
        SharedPreferences mappe = ctx.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE);
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_prepper);
        SimpleDateFormat zeit = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // A missing key and unparsable JSON both leave d null, which shows the empty state.
        JSONObject d = null;
        try {
            String roh = mappe.getString("daten", null);
            if (roh != null) d = new JSONObject(roh);
        } catch (Exception ignoriert) { /* ungültige Daten → leeres Widget */ }

        if (d == null) {
            // Noch keine Daten von der App.
            v.setTextViewText(R.id.w_tage, "–");
            v.setTextColor(R.id.w_tage, GRAU);
            v.setTextViewText(R.id.w_einheit, "");
            v.setTextViewText(R.id.w_unter, ctx.getString(R.string.widget_leer));
            v.setTextViewText(R.id.w_familie, "");
            v.setTextViewText(R.id.w_stand, "");
        } else {
            // A "tage" key that is present but null turns the counter off: the number becomes a
            // grey dash and the unit slot shows tageText instead.
            boolean zaehler = d.has("tage") && !d.isNull("tage");
            int tage = zaehler ? d.optInt("tage", 0) : -1;
            int ziel = d.optInt("ziel", 14);
            v.setTextViewText(R.id.w_tage, zaehler ? String.valueOf(tage) : "–");
            // Example with the default goal of 14: 20 days is green, 5 is yellow and 2 is red; the
            // yellow threshold is fixed at 3.
            v.setTextColor(R.id.w_tage,
                    !zaehler ? GRAU : tage >= ziel ? GRUEN : tage >= 3 ? GELB : ROT);
            // Ohne Tageszahl steht dort der Text aus "tageText".
            v.setTextViewText(R.id.w_einheit, zaehler
                    ? d.optString("einheit", "Tage")
                    : d.optString("tageText", ""));
            String engpass = d.optString("engpass", "");
            String ort = d.optString("ort", "");
            // Place and bottleneck are joined with a middle dot, and the separator is dropped when
            // either is empty; if both are empty the line is empty.
            String unter = ort.isEmpty() ? engpass : ort + (engpass.isEmpty() ? "" : " · " + engpass);
            v.setTextViewText(R.id.w_unter, unter);

            String lage = d.optString("lage", "");
            String fam = d.optString("familie", "");
            v.setTextViewText(R.id.w_familie, (lage.isEmpty() ? "" : "\ud83d\udea8 " + lage + "\n")
                    + "\ud83d\udc68\u200d\ud83d\udc69\u200d\ud83d\udc67 " + fam);
            String fcode = d.optString("familieArt", "leer");
            // An active lage forces red whatever familieArt says; unknown or missing codes fall
            // back to grey.
            v.setTextColor(R.id.w_familie,
                    "gefahr".equals(fcode) || !lage.isEmpty() ? ROT
                    : "warn".equals(fcode) ? GELB
                    : "ok".equals(fcode) ? GRUEN
                    : GRAU);

            long standMs = mappe.getLong("standMs", 0);
            // standMs is the time WidgetPlugin stored the data; 0 means nothing was stored, and
            // the line stays empty.
            v.setTextViewText(R.id.w_stand, standMs > 0 ? zeit.format(new Date(standMs)) : "");
        }

        // Die Warnung als eigene Zeile, nie älter als 24 Stunden.
        String warnung = mappe.getString("warnung", null);
        long wz = mappe.getLong("warnungZeit", 0);
        // With no stored time, wz is 0, so the age check fails and the row stays hidden. A warning
        // from 25 hours ago is hidden too, while one from 23 hours ago is shown with its HH:mm
        // time.
        boolean lebt = warnung != null && !warnung.isEmpty()
                && (System.currentTimeMillis() - wz) < WARNUNG_GUELTIG_MS;
        if (lebt) {
            v.setViewVisibility(R.id.w_warnung, View.VISIBLE);
            v.setTextViewText(R.id.w_warnung, warnung + " · " + zeit.format(new Date(wz)));
        } else {
            v.setViewVisibility(R.id.w_warnung, View.GONE);
        }

        // Wurzel → Durchhalten, Familienzeile → Familie, Warnung → Gefahren.
        v.setOnClickPendingIntent(R.id.w_wurzel, oeffnen(ctx, "#durchhalten", 1));
        v.setOnClickPendingIntent(R.id.w_familie, oeffnen(ctx, "#familie", 2));
        v.setOnClickPendingIntent(R.id.w_warnung, oeffnen(ctx, "#gefahren", 3));
        return v;
    }

    private static PendingIntent oeffnen(Context ctx, String anker, int code) {
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://start.vorsorge.example/" + anker), ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes are offset by 9000, giving 9001 to 9003 for the three targets.
        return PendingIntent.getActivity(ctx, code + 9000, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
