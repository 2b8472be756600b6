/*
 * Sends push messages into PrepperMessagingService as Firebase MESSAGING_EVENT intents under
 * Robolectric and checks the notifications it posts. A "lage" message must appear under id 7001 on
 * a high-importance prepper-alarm-kurz channel. It must open the #szenarien address and leave a
 * warnung entry in the widget's shared preferences. An "appell" message must use
 * prepper-alarm-lang and carry two actions, the second of which opens its ziel with antwort=hilfe.
 */
package team.prepper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * paare alternates key and value, so its length must be even.
     */
    private static void empfangen(String... paare) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int k = 0; k < paare.length; k += 2) i.putExtra(paare[k], paare[k + 1]);
        // Each call builds a new service, creates it and delivers the intent once through
        // onStartCommand.
        Robolectric.buildService(PrepperMessagingService.class, i).create().startCommand(0, 1);
    }

    @Test
    public void lageUndAppell() {
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager mgr = ctx.getSystemService(NotificationManager.class);

        empfangen("art", "lage", "titel", "Hochwasser", "text", "Pegel steigt");
        Notification lage = shadowOf(mgr).getNotification(7001);
        assertEquals("prepper-alarm-kurz", lage.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, mgr.getNotificationChannel("prepper-alarm-kurz").getImportance());
        assertEquals("https://start.vorsorge.example/#szenarien",
                shadowOf(lage.contentIntent).getSavedIntent().getDataString());
        assertNotNull(ctx.getSharedPreferences(PrepperWidget.ABLAGE, Context.MODE_PRIVATE).getString("warnung", null));

        empfangen("art", "appell", "titel", "Meldet euch", "ton", "lang", "ziel", "#familie");
        Notification appell = null;
        // The appell notification is taken as the last posted notification that has actions; the
        // lage notification has none.
        for (Notification n : shadowOf(mgr).getAllNotifications()) {
            if (n.actions != null) appell = n;
        }
        assertEquals("prepper-alarm-lang", appell.getChannelId());
        assertEquals(2, appell.actions.length);
        // The second action appends antwort=hilfe to the ziel fragment.
        assertEquals("https://start.vorsorge.example/#familie?antwort=hilfe",
                shadowOf(appell.actions[1].actionIntent).getSavedIntent().getDataString());
    }
}
