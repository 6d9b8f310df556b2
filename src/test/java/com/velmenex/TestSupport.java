package com.velmenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/** The stub server that the manifest and HttpDnsConfig.xml point at, and a wait on the main looper. */
public class TestSupport {
    /**
     * Shared by every test in the JVM, so only one server ever binds port 18080.
     */
    private static StubServer sServer;

    /** The one stub server on port 18080, serving a temporary copy of stubs/server/www. */
    public static synchronized StubServer server() throws IOException {
        if (sServer == null) {
            File root = Files.createTempDirectory("stub-www").toFile();
            Files.copy(new File("stubs/server/www/DangbeiProductCfg.xml").toPath(),
                    new File(root, "DangbeiProductCfg.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
            sServer = new StubServer(18080, root);
        }
        return sServer;
    }

    /** A new stub server on the same root, after a test stopped it. */
    public static synchronized void restartServer() throws IOException {
        // Needs server() to have run first, or sServer is null. The root is reused, so files
        // written earlier stay served.
        sServer = new StubServer(18080, sServer.root);
    }

    /** Sets (or, with null, removes) a meta-data value of the app's manifest for this test. */
    public static void setMetaData(String key, String value) {
        Context context = RuntimeEnvironment.getApplication();
        // Edits the package info Robolectric keeps, so a removed key reads as absent to the app
        // for the rest of this test.
        Bundle metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        if (value == null) {
            metaData.remove(key);
        } else {
            metaData.putString(key, value);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition that never holds fails
            // after 10 s instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives background threads, such as HTTP work, time to post their results between
                // idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs callbacks posted by the work that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
