/*
 * Exposes two Capacitor methods to the web app: one reports whether the device can authenticate,
 * and the other shows the system prompt and resolves with its outcome. Both use the same
 * authenticator mask, so the availability check matches what the prompt will accept.
 */
package team.prepper.app;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Biometrische Bestätigung (Fingerabdruck/Gesicht oder Geräte-Sperre) über den System-Dialog.
@CapacitorPlugin(name = "Biometrie")
public class BiometriePlugin extends Plugin {

    /**
     * Bitwise OR of both flags, so either a weak biometric or the device PIN, pattern or password
     * satisfies the check.
     */
    private static final int ART = BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    @PluginMethod
    public void verfuegbar(PluginCall call) {
        int code = BiometricManager.from(getContext()).canAuthenticate(ART);
        JSObject r = new JSObject();
        // Any code other than BIOMETRIC_SUCCESS counts as unavailable; the raw code is returned
        // too, so the caller can tell why.
        r.put("verfuegbar", code == BiometricManager.BIOMETRIC_SUCCESS);
        r.put("code", code);
        call.resolve(r);
    }

    @PluginMethod
    public void pruefen(PluginCall call) {
        String titel = call.getString("titel", "Prepper");
        String text = call.getString("text", "");
        FragmentActivity activity = getActivity();
        if (activity == null) { call.reject("Keine Activity"); return; }

        // The prompt is built and shown on the UI thread, and its callbacks run on the main
        // executor.
        activity.runOnUiThread(() -> {
            BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(getContext()),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
                    }
                    @Override public void onAuthenticationError(int errCode, CharSequence errString) {
                        // Errors such as cancellation resolve rather than reject, so the web side
                        // has to check ok instead of catching.
                        JSObject o = new JSObject(); o.put("ok", false); o.put("fehler", String.valueOf(errString)); o.put("code", errCode); call.resolve(o);
                    }
                    @Override public void onAuthenticationFailed() {
                        // kein Fehler – System zeigt „nicht erkannt, nochmal“
                    }
                });
            // An empty text leaves the subtitle unset. No negative button is set because
            // DEVICE_CREDENTIAL is allowed, and the builder throws if both are combined.
            prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(titel)
                .setSubtitle(text.isEmpty() ? null : text)
                .setAllowedAuthenticators(ART)
                .build());
        });
    }
}
