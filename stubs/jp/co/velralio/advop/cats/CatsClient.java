/*
 * Stand-in for the device controller's CATS client library, which is not served anywhere.
 * Only the members this app calls; it answers from this machine instead of the controller.
 */
package jp.co.velralio.advop.cats;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import jp.co.velralio.advop.cats.resources.AppliOfflineExecute;
import jp.co.velralio.advop.cats.resources.Sysconfig;

public class CatsClient {
    private static final String TAG = "CatsClient";
    /** The HDD counts as connected while its mount folder exists. */
    private static final String HDD_MOUNT_PATH = "/mnt/hdd";

    private final int mTimeout;

    public CatsClient(int timeout) {
        mTimeout = timeout;
    }

    public void setDataEraseExecAns(int result) throws IOException {
        Log.i(TAG, "setDataEraseExecAns result:" + result + " timeout:" + mTimeout);
    }

    public Sysconfig getSysconfig() throws IOException {
        return new Sysconfig(new File(HDD_MOUNT_PATH).isDirectory() ? 1 : 0);
    }

    /** Every offline request is accepted (result 0). */
    public AppliOfflineExecute doAplioffline(String mode, String force) throws IOException {
        Log.i(TAG, "doAplioffline mode:" + mode + " force:" + force + " timeout:" + mTimeout);
        return new AppliOfflineExecute(0);
    }
}
