/*
 * Turns incoming FCM data messages into Android notifications, choosing a channel, sound, priority
 * and tap target from the "art", "dringend", "ton" and "ziel" fields. Each combination of urgency
 * and tone gets its own channel ID, because Android fixes a channel's sound once it has been
 * created. Warning types are also handed to PrepperWidget, and appeals get two answer actions that
 * deep-link into the app. An emergency alarm plays the siren through MediaPlayer, and the player
 * is kept in static fields so MainActivity can stop it through sireneStoppen.
 */
package team.prepper.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Empfängt FCM-Nachrichten und zeigt sie als Android-Benachrichtigung.
 *
 * Die Nachricht kommt als Daten-Nachricht (keine Notification-Sektion), deshalb
 * erzeugt die App die Benachrichtigung hier selbst — im Vordergrund wie im
 * Hintergrund.
 */
public class PrepperMessagingService extends FirebaseMessagingService {

    private static final String KANAL_DRINGEND = "prepper-dringend-";
    private static final String KANAL_ALARM = "prepper-alarm-";   // wie dringend, aber mit Sirene
    private static final String KANAL_INFO = "prepper-info";

    @Override
    public void onMessageReceived(RemoteMessage nachricht) {
        Map<String, String> daten = nachricht.getData();
        // Messages without data produce no notification at all.
        if (daten == null || daten.isEmpty()) return;

        String titel = wert(daten, "titel", "Prepper");
        String text = wert(daten, "text", "");
        String art = wert(daten, "art", "info");              // info | lage | notruf | status | appell
        String ziel = wert(daten, "ziel", "#szenarien");

        // Urgent means either an explicit dringend=true or one of the types lage, notruf or
        // status. Only lage and notruf are both urgent and siren types; appell gets the siren
        // without being urgent on its own.
        boolean dringend = "true".equals(daten.get("dringend")) || "lage".equals(art) || "notruf".equals(art) || "status".equals(art);
        // Sirene nur für Lage, Hilferuf und Appell.
        boolean sirene = "lage".equals(art) || "notruf".equals(art) || "appell".equals(art);

        // Kurz- oder Langton; ohne Angabe „kurz".
        String ton = "lang".equals(daten.get("ton")) ? "lang" : "kurz";
        // Notalarm: Sirene auch bei stummem Handy, nur für dringende Sirenen-Arten.
        boolean notalarm = sirene && "true".equals(daten.get("dringend"));
        // Examples: art=lage with no ton and no dringend gives prepper-alarm-kurz; art=status with
        // ton=lang gives prepper-dringend-lang; art=appell with dringend=true gives
        // prepper-notalarm with no tone suffix; art=info with dringend=true gives
        // prepper-dringend-kurz.
        String kanalId = notalarm ? "prepper-notalarm"
                : (sirene ? KANAL_ALARM + ton : (dringend ? (KANAL_DRINGEND + ton) : KANAL_INFO));

        // Nur Anker mit # übernehmen, sonst #szenarien.
        String zuAnker = ziel.startsWith("#") ? ziel : "#szenarien";

        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mgr == null) return;

        // Kanal anlegen (Android 8+); Ton und Vibration hängen am Kanal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // By operator precedence the tone suffix attaches only to the inner choice, so the
            // Notalarm name never carries one, matching its tone-free channel ID.
            String kanalName = notalarm ? "Notalarm"
                    : (sirene ? "Alarm" : (dringend ? "Dringende Meldungen" : "Meldungen"))
                            + ((sirene || dringend) ? " (" + ton + ")" : "");
            int wichtigkeit = (sirene || dringend)
                    ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
            String kanalBeschreibung = notalarm ? "Sirene auch bei stummem Handy: Hilferuf, Appell, dringende Lage"
                    : sirene ? "Sirene: Lage, Hilferuf, Appell"
                    : dringend ? "Warnton: rote Warnungen, Familienstatus"
                    : "Hinweise und Nachrichten";
            NotificationChannel kanal = new NotificationChannel(kanalId, kanalName, wichtigkeit);
            kanal.setDescription(kanalBeschreibung);
            kanal.enableVibration(true);
            if (sirene || dringend) {
                kanal.setVibrationPattern(new long[]{0, 300, 100, 300, 100, 500});
            }
            // Only one of the two sound setups below applies; plain info channels keep the
            // system's default notification sound.
            if (notalarm) {
                // Kein Kanalton: die Sirene spielt sireneSpielen() selbst.
                kanal.setSound(null, null);
            } else if (sirene || dringend) {
                // Sirene für Lage/Hilferuf/Appell, weicherer Warnton für den Rest.
                kanal.setSound(
                        Uri.parse("android.resource://" + getPackageName() + "/raw/" + (sirene ? "sirene_" : "warnung_") + ton),
                        new AudioAttributes.Builder()
                                .setUsage(sirene ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
            }
            // This runs for every message; creating a channel that already exists leaves its sound
            // and vibration as they were.
            mgr.createNotificationChannel(kanal);
        }

        // Tippen → App öffnen und direkt im richtigen Tab landen (Deep-Link)
        Uri deepLink = Uri.parse("https://start.vorsorge.example/" + zuAnker);
        Intent oeffnen = new Intent(Intent.ACTION_VIEW, deepLink, this, MainActivity.class);
        oeffnen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Milliseconds modulo 100000 give a value from 0 to 99999; for example, a clock ending in
        // 1234567 gives 34567. The value serves as both notification ID and request code, and the
        // appell actions use id+1 and id+2 so all three PendingIntents differ.
        int id = (int) (System.currentTimeMillis() % 100000L);
        PendingIntent tippen = PendingIntent.getActivity(
                this, id, oeffnen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b =
                new NotificationCompat.Builder(this, kanalId)
                        .setSmallIcon(R.drawable.ic_stat_prepper)
                        .setColor(0xFF4A9EFF)
                        .setContentTitle(titel)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setPriority(sirene || dringend
                                ? NotificationCompat.PRIORITY_MAX
                                : NotificationCompat.PRIORITY_DEFAULT)
                        .setCategory(sirene
                                ? NotificationCompat.CATEGORY_ALARM
                                : NotificationCompat.CATEGORY_MESSAGE)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE
                                | NotificationCompat.DEFAULT_LIGHTS)
                        .setAutoCancel(true)
                        .setContentIntent(tippen);

        // Appell: Antwort-Schalter direkt in der Benachrichtigung, beschriftet in der Gerätesprache.
        if ("appell".equals(art)) {
            String lc = Locale.getDefault().getLanguage();
            // The language codes en, sk and uk get their own labels; every other device language
            // falls back to German.
            String lblOk = "en".equals(lc) ? "🟢 I'm OK" : "sk".equals(lc) ? "🟢 Som v poriadku" : "uk".equals(lc) ? "🟢 Зі мною все добре" : "🟢 Mir geht's gut";
            String lblHilfe = "en".equals(lc) ? "🟡 Need help" : "sk".equals(lc) ? "🟡 Potrebujem pomoc" : "uk".equals(lc) ? "🟡 Потрібна допомога" : "🟡 Brauche Hilfe";
            // Both actions only open the family sheet with the chosen answer in the deep link;
            // nothing is sent from the notification itself.
            b.addAction(0, lblOk, antwortIntent("ok", id + 1));
            b.addAction(0, lblHilfe, antwortIntent("hilfe", id + 2));
        }

        // Warnungen auch im Widget anzeigen.
        if ("lage".equals(art) || "notruf".equals(art) || "status".equals(art) || "appell".equals(art)) {
            // Only the title is stored; the widget shows it with its arrival time for up to 24
            // hours.
            PrepperWidget.warnungMerken(this, titel);
        }

        try {
            // All other types use the time-based id, so several of them can stack.
            int nid = "lage".equals(art)
                    ? 7001  // fixe ID je Lage: neue Lage ERSETZT die alte, statt zu stapeln
                    : id;
            mgr.notify(nid, b.build());
        } catch (SecurityException ignoriert) {
            // Benachrichtigungen nicht erlaubt → lieber still bleiben als abstürzen
        }

        // This runs after notify, so the notification is already visible while sireneSpielen
        // blocks this thread for up to 16 seconds.
        if (notalarm) {
            sireneSpielen(ton);
        }
    }

    // Laufende Sirene, damit sireneStoppen() sie beenden kann.
    private static MediaPlayer spieler;
    /**
     * Latch for the current playback; counting it down from sireneStoppen ends the wait in
     * sireneSpielen early.
     */
    private static CountDownLatch fertig;

    /** Spielt die Sirene als Alarm-Ton ab und wartet bis zu 16 Sekunden auf ihr Ende. */
    private void sireneSpielen(String ton) {
        final CountDownLatch bleibFertig = new CountDownLatch(1);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setDataSource(this, Uri.parse(
                    "android.resource://" + getPackageName() + "/raw/sirene_" + ton));
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // The latch is released by normal completion, by a playback error or by sireneStoppen,
            // whichever comes first; returning true marks the error as handled.
            mp.setOnCompletionListener(p -> bleibFertig.countDown());
            mp.setOnErrorListener((p, a, b) -> { bleibFertig.countDown(); return true; });
            mp.prepare();
            // The player is published under the class lock only after prepare succeeds, so
            // sireneStoppen never sees an unprepared player.
            synchronized (PrepperMessagingService.class) { spieler = mp; fertig = bleibFertig; }
            mp.start();
            // A siren longer than 16 seconds is cut off here, because the finally block then
            // releases the player.
            bleibFertig.await(16, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w("Prepper", "Sirene nicht abspielbar: " + e.getMessage());
        } finally {
            // Both fields are cleared before release, so a later sireneStoppen finds no player and
            // returns at once.
            synchronized (PrepperMessagingService.class) { spieler = null; fertig = null; }
            try { mp.release(); } catch (Exception ignoriert) {}
        }
    }

    /** Stoppt eine laufende Sirene; ohne Sirene passiert nichts. */
    static void sireneStoppen() {
        synchronized (PrepperMessagingService.class) {
            if (spieler == null) return;
            // Stop errors are ignored, and counting the latch down still lets the waiting
            // sireneSpielen reach its cleanup.
            try { spieler.stop(); } catch (Exception ignoriert) {}
            if (fertig != null) fertig.countDown();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /** Öffnet die App auf dem Blatt Familie mit vorbelegter Antwort. */
    private PendingIntent antwortIntent(String antwort, int reqCode) {
        // The answer, ok or hilfe, is appended to the #familie anchor.
        Uri deepLink = Uri.parse("https://start.vorsorge.example/#familie?antwort=" + antwort);
        Intent oeffnen = new Intent(Intent.ACTION_VIEW, deepLink, this, MainActivity.class);
        oeffnen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, reqCode, oeffnen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String wert(Map<String, String> daten, String schluessel, String vorgabe) {
        String v = daten.get(schluessel);
        // Missing and empty values both fall back to the default, so an empty titel still shows
        // Prepper.
        return (v == null || v.isEmpty()) ? vorgabe : v;
    }
}
