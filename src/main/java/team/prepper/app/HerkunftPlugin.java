/*
 * Reports the package name of the installer that Android recorded for this app, and sends null
 * when none is recorded or the package lookup throws NameNotFoundException.
 */
package team.prepper.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Sagt der Web-App, aus welcher Quelle (welchem Installer) die App installiert wurde.
@CapacitorPlugin(name = "Herkunft")
public class HerkunftPlugin extends Plugin {

    @PluginMethod
    public void abfragen(PluginCall call) {
        Context ctx = getContext();
        PackageManager pm = ctx.getPackageManager();
        String installer = null;
        try {
            // From Android 11 (API 30) on, getInstallSourceInfo is used, because
            // getInstallerPackageName is deprecated there; older versions still take the old call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(ctx.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException unbekannt) {
            // ohne Paketeintrag bleibt die Herkunft unbekannt
        }
        JSObject r = new JSObject();
        r.put("installer", installer);
        call.resolve(r);
    }
}
