// Stand-in for AndroidX's ContextCompat: hands on to Android itself.
package androidx.core.content;

import android.content.Context;

import java.util.concurrent.Executor;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }
}
