// Stand-in for AndroidX's BiometricManager (device sign-in): it decides from
// KeyguardManager.isDeviceSecure() alone.
package androidx.biometric;

import android.app.KeyguardManager;
import android.content.Context;

public class BiometricManager {
    public static final int BIOMETRIC_SUCCESS = android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
    public static final int BIOMETRIC_ERROR_NONE_ENROLLED =
            android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;

    public interface Authenticators {
        int BIOMETRIC_WEAK = android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK;
        int DEVICE_CREDENTIAL = android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    private final Context context;

    private BiometricManager(Context context) {
        this.context = context;
    }

    public static BiometricManager from(Context context) {
        return new BiometricManager(context);
    }

    /**
     * The authenticators argument is ignored, whereas AndroidX answers per requested authenticator
     * and can return codes such as no hardware.
     */
    public int canAuthenticate(int authenticators) {
        KeyguardManager km = context.getSystemService(KeyguardManager.class);
        return km != null && km.isDeviceSecure() ? BIOMETRIC_SUCCESS : BIOMETRIC_ERROR_NONE_ENROLLED;
    }
}
