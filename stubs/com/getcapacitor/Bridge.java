// Stand-in for Capacitor's Bridge (web-app host): holds the WebView, its client, the local
// server and one instance of each registered plugin, and runs plugin methods by name as the web
// side calls them.
package com.getcapacitor;

import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final FragmentActivity activity;
    private final WebView webView;
    private final WebViewLocalServer localServer = new WebViewLocalServer();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(FragmentActivity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        setWebViewClient(new BridgeWebViewClient(this));
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.setBridge(this);
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Plugin " + c.getName(), e);
            }
        }
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public WebViewLocalServer getLocalServer() {
        return localServer;
    }

    public void setWebViewClient(BridgeWebViewClient client) {
        webView.setWebViewClient(client);
    }

    /** Names of the plugins, in the order they were registered. */
    public Iterable<String> getPluginNames() {
        return plugins.keySet();
    }

    /** Runs a @PluginMethod of the named plugin with the call; unknown names reject it. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin p = plugins.get(pluginName);
        if (p == null) {
            call.reject("Plugin not found: " + pluginName);
            return;
        }
        try {
            Method m = p.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName);
            }
            m.invoke(p, call);
        } catch (NoSuchMethodException e) {
            call.reject("Method not found: " + pluginName + "." + methodName);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }
}
