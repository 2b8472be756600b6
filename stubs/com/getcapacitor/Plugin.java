// Stand-in for Capacitor's Plugin base class: it knows the bridge that created it.
package com.getcapacitor;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

public class Plugin {
    protected Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public FragmentActivity getActivity() {
        return bridge.getActivity();
    }
}
