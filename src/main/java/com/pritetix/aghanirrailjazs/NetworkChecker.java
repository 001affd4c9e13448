/*
 * Two static checks that need the application context: whether an active network is connected, and
 * whether external storage is mounted, either writable or read-only.
 */
package com.pritetix.aghanirrailjazs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can run (a connected network) and whether cached files can be used (mounted
 * external storage).
 */
public class NetworkChecker {
    public static boolean isConnected() {
        final Context context = AndromoApplication.getAppContext();
        // Until the application context exists, both checks answer false.
        if (context == null) return false;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean canStream() {
        if (AndromoApplication.getAppContext() == null) return false;
        final String state = Environment.getExternalStorageState();
        // Read-only media also counts, since reading cached files needs no write access.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
