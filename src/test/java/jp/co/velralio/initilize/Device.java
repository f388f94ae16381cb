/*
 * Plays, under Robolectric, the other device programs the app talks to by broadcast, and installs
 * fake packages. Static helpers read the app's sent broadcasts and registered receivers, answer
 * ordered broadcasts, and drive the main looper while background threads run. An instance records
 * the topmost folder it had to create for each path. clean() then deletes those folders and
 * everything under them, so a test should call it when it ends.
 */
package jp.co.velralio.initilize;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Plays the device's other programs for the tests and makes the device folders they use. */
public final class Device {
    /**
     * Holds the topmost newly made folder for each call, newest first. Deleting one removes all
     * that was created under it.
     */
    private final List<File> made = new ArrayList<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; other threads of the app go on meanwhile. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows fifteen seconds of wall-clock time. Work on other threads runs in real time, so
        // the looper's virtual clock is no use as a limit here.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs everything queued on the main looper, for example a result that a worker
            // thread posted, before the condition is checked. The condition is therefore always
            // checked at least once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Once the deadline has passed, the assertion fails the test with "timed out" instead
            // of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The last broadcast the app sent with this action, or null. */
    public static Intent sent(String action) {
        Intent last = null;
        // Broadcasts are listed in send order, so the last match wins. If an action was sent
        // twice, the second intent is returned.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Whether a receiver of the app or of a test is registered for this action. */
    public static boolean registered(String action) {
        // Any receiver whose filter matches the action counts, including ones registered by
        // answer() or by a test.
        return !shadowOf(app()).getReceiversForIntent(new Intent(action)).isEmpty();
    }

    /** A device program that answers each broadcast with this action. */
    public static BroadcastReceiver answer(String action, BiConsumer<BroadcastReceiver, Intent> answer) {
        // The callback receives the receiver itself, so it can call getResultExtras(true) and set
        // result extras that the sender of an ordered broadcast reads back.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer.accept(this, intent);
            }
        };
        // The receiver stays registered on the application for the rest of the test. Nothing here
        // unregisters it.
        app().registerReceiver(receiver, new IntentFilter(action));
        return receiver;
    }

    /** An installed app, as the package manager lists it. */
    public static void install(String name, String sourceDir, int flags, Bundle metaData) {
        // metaData and flags go on the ApplicationInfo, where the code under test reads them. An
        // example is FLAG_SYSTEM or an uninstall-limit meta-data flag.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = sourceDir;
        info.applicationInfo.flags = flags;
        info.applicationInfo.metaData = metaData;
        // After this, the shadow package manager lists the package, for example in
        // getInstalledPackages.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Makes the folder (and its missing parents), to be removed by clean(). */
    public File folder(String path) {
        File dir = new File(path);
        File top = dir;
        // Climbs while the parent is missing. For "/a/b/c", when only "/a" exists, top ends up as
        // "/a/b". If the folder already exists, top is the folder itself and nothing is recorded.
        while (top.getParentFile() != null && !top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        if (!top.exists()) {
            // Inserting at the front means clean() deletes the latest roots first.
            made.add(0, top);
        }
        // mkdirs creates every missing level between top and the folder in one call.
        dir.mkdirs();
        return dir;
    }

    /**
     * Writes the text with the platform charset, replacing any earlier content, after making the
     * parent folders through folder() so that clean() removes them too.
     */
    public File file(String path, String text) throws IOException {
        File file = new File(path);
        folder(file.getParent());
        // Because Files.write truncates, calling this again on a path replaces the file. A test
        // can use that to overwrite a backup.
        java.nio.file.Files.write(file.toPath(), text.getBytes());
        return file;
    }

    /**
     * Deletes each recorded root recursively, then forgets them, so a second call does nothing.
     */
    public void clean() {
        for (File file : made) {
            delete(file);
        }
        made.clear();
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so files and empty ends are
        // deleted without recursing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
