/*
 * Stand-in for Fabric (the SDK that starts Crashlytics crash reporting, not available here):
 * with() keeps one instance, remembers the kits and logs that nothing will be sent.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private final List<Crashlytics> kits;

    private Fabric(List<Crashlytics> kits) {
        this.kits = kits;
    }

    /** The first call sets Fabric up; later calls return the same instance, like the real one. */
    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric(Collections.unmodifiableList(Arrays.asList(kits.clone())));
            Log.i(TAG, "Crash reporting is a stand-in here: " + singleton.kits.size()
                    + " kit(s) registered for " + context.getPackageName() + ", nothing is sent.");
        }
        return singleton;
    }
}
