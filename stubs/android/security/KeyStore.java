/*
 * Stand-in for the device platform's android.security.KeyStore, which SDK 35 no longer has.
 * Only the members this app calls; the platform's key storage is not rebuilt here.
 */
package android.security;

import android.util.Log;

public class KeyStore {
    private static final String TAG = "KeyStore";
    private static final KeyStore sInstance = new KeyStore();

    public static KeyStore getInstance() {
        return sInstance;
    }

    /** Deletes every key of the platform's key storage; this machine holds none. */
    public boolean reset() {
        // Only logs and returns true; the platform clears its keys.
        Log.i(TAG, "reset");
        return true;
    }
}
