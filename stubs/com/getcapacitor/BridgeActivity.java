// Stand-in for Capacitor's BridgeActivity: keeps the registered plugin classes and, in onCreate,
// builds the Bridge with a real WebView as content view.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends FragmentActivity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, pluginClasses);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
