// Stand-in for the Telink SIG-mesh SDK's MeshLogger.
package com.telink.ble.mesh.util;

import android.util.Log;

public final class MeshLogger {
    private static final String TAG = "SIG-Mesh";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
