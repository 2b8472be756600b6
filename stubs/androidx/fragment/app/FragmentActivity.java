// Stand-in for AndroidX's FragmentActivity (not served by the reachable registries): a plain Activity.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
