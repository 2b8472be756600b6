/*
 * Capacitor plugin method that stores the call's whole data object as the widget JSON under
 * "daten", with the current time under "standMs", then redraws all widgets and resolves the call.
 */
package team.prepper.app;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Nimmt die Widget-Daten der App entgegen, speichert sie samt Zeitstempel und
 * zeichnet alle Widgets neu.
 */
@CapacitorPlugin(name = "Widget")
public class WidgetPlugin extends Plugin {

    @PluginMethod
    public void setzen(PluginCall call) {
        Context ctx = getContext();
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // the redraw below already reads the new data.
        ctx.getSharedPreferences(PrepperWidget.ABLAGE, Context.MODE_PRIVATE).edit()
                .putString("daten", call.getData().toString())
                .putLong("standMs", System.currentTimeMillis())
                .apply();
        PrepperWidget.alleAktualisieren(ctx);
        call.resolve();
    }
}
