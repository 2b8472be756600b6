/*
 * Drives three plugins through the bridge of a started MainActivity. Dokumente.teilen must wrap
 * the files in a chooser around ACTION_SEND_MULTIPLE with FileProvider URIs and reject an empty
 * list, and Dokumente.drucken must reject a call with no content. Biometrie.verfuegbar must follow
 * the device's secure-lock state, and Herkunft.abfragen must report the installer once one is
 * recorded. aufrufen packs a JSON string into a PluginCall and returns the call, so each test can
 * read its result or rejection.
 */
package team.prepper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private static PluginCall aufrufen(Bridge bridge, String plugin, String methode, String json) throws Exception {
        PluginCall call = new PluginCall(new JSObject(json));
        bridge.callPluginMethod(plugin, methode, call);
        return call;
    }

    @Test
    public void dokumenteTeilen() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PluginCall zwei = aufrufen(a.getBridge(), "Dokumente", "teilen",
                "{\"dateien\":[{\"name\":\"a/b.png\",\"base64\":\"AAEC\",\"typ\":\"image/png\"},{\"base64\":\"AwQ=\"}]}");
        assertNotNull(zwei.getResult());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The slash in a/b.png is expected to become an underscore in the shared file name, under
        // the teilen path of the app's FileProvider.
        assertEquals("content://team.prepper.app.fileprovider/teilen/a_b.png", uris.get(0).toString());
        // The unnamed second file must still be readable through its URI, with 2 bytes of content.
        assertEquals(2, a.getContentResolver().openInputStream(uris.get(1)).readAllBytes().length);

        // The rejection messages are compared as exact strings.
        assertEquals("keine Dateien", aufrufen(a.getBridge(), "Dokumente", "teilen", "{\"dateien\":[]}").getRejection());
        assertEquals("kein Inhalt", aufrufen(a.getBridge(), "Dokumente", "drucken", "{}").getRejection());
    }

    @Test
    public void biometrieVerfuegbar() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's keyguard starts out not secure, so verfuegbar is false until
        // setIsDeviceSecure(true) is called.
        assertEquals(false, aufrufen(a.getBridge(), "Biometrie", "verfuegbar", "{}").getResult().getBoolean("verfuegbar"));
        shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        JSObject r = aufrufen(a.getBridge(), "Biometrie", "verfuegbar", "{}").getResult();
        assertTrue(r.getBoolean("verfuegbar"));
        // 0 is BIOMETRIC_SUCCESS, which the BiometricManager in stubs returns once the device is
        // secure.
        assertEquals(0, r.getInt("code"));
    }

    @Test
    public void herkunftMitUndOhneInstaller() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No installer is recorded at first, so installer comes back as JSON null.
        assertTrue(aufrufen(a.getBridge(), "Herkunft", "abfragen", "{}").getResult().isNull("installer"));
        shadowOf(a.getPackageManager()).setInstallSourceInfo(a.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending",
                aufrufen(a.getBridge(), "Herkunft", "abfragen", "{}").getResult().getString("installer"));
    }
}
