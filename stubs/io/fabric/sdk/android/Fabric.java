package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-report service's entry point: there is no such service here, so starting
 * it does nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
