package com.velmenex.sdk.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velmenex.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.sigpipe.jbsdiff.Diff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private StubServer mServer;
    private File mUpdateDir;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.server();
        mUpdateDir = new File(mServer.root, "update");
        UpdateManager.deleteDirectory(mUpdateDir);
        new File(mUpdateDir, "mirror").mkdirs();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static byte[] random(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private void serve(String name, byte[] content) throws Exception {
        Files.write(new File(mUpdateDir, name).toPath(), content);
    }

    /** Records what an UpdateManager reports. */
    static class Recorder extends UpdateManager.DefaultUpdateListener {
        final List<String> events = new ArrayList<String>();
        Object state;

        public void onNewVersionAvailable() {
            events.add("new");
        }

        public void onNoVersionAvailable() {
            events.add("none");
        }

        public void onResourcesUpdated() {
            events.add("updated");
        }

        public void onResourcesOutdated() {
            events.add("outdated");
        }

        public void onPatchSuccessed(UpdateManager.PatchState s) {
            events.add("patched");
            state = s;
        }

        public void onChecksumFinished(UpdateManager.ChecksumState s) {
            events.add("checksum");
            state = s;
        }

        public void onDeleteFinished(UpdateManager.DeleteState[] states) {
            events.add("deleted");
        }
    }

    private Recorder check(UpdateManager manager) {
        final Recorder recorder = new Recorder();
        manager.setListener(recorder);
        manager.checkForNewVersion();
        TestSupport.idleUntil(() -> !recorder.events.isEmpty());
        return recorder;
    }

    @Test
    public void checkForNewVersionAsksTheServer() throws Exception {
        serve("version", "2 1.1".getBytes("UTF-8"));
        serve("game.apk", random(1000, 1));
        UpdateManager manager = new UpdateManager(mActivity);
        assertEquals("[new]", check(manager).events.toString());
        assertEquals("1.1", manager.getLastVersionName());

        serve("version", "1 1.0".getBytes("UTF-8"));
        assertEquals("[none]", check(new UpdateManager(mActivity)).events.toString());

        mServer.stop();
        try {
            assertEquals("[none]", check(new UpdateManager(mActivity)).events.toString());
        } finally {
            mServer = null;
            TestSupport.restartServer();
        }
    }

    /** Runs UpdateActivity as updateApp() or updateResource() starts it; returns what it started. */
    private Intent runUpdate(boolean resources) {
        UpdateManager manager = new UpdateManager(mActivity);
        assertTrue(resources ? manager.updateResource(mActivity) : manager.updateApp(mActivity));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        final UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        TestSupport.idleUntil(update::isFinishing);
        return shadowOf(update).getNextStartedActivity();
    }

    private static byte[] installed(Intent installer) throws Exception {
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        return Files.readAllBytes(new File(installer.getData().getPath()).toPath());
    }

    @Test
    public void updateAppDownloadsTheApkAndStartsTheInstaller() throws Exception {
        byte[] apk = random(5000, 2);
        serve("version", "2 1.1".getBytes("UTF-8"));
        serve("game.apk", apk);
        assertArrayEquals(apk, installed(runUpdate(false)));

        serve("version", "3 1.2".getBytes("UTF-8"));
        serve("game.apk", apk = random(800, 9));
        assertArrayEquals("a shorter new APK leaves none of the old one", apk, installed(runUpdate(false)));
    }

    @Test
    public void aCutDownloadResumesAndABadCopyIsDroppedForTheNextLocation() throws Exception {
        byte[] apk = random(UpdateManager.BLOCK_SIZE + 1000000, 3);
        serve("version", "2 1.1".getBytes("UTF-8"));
        serve("game.apk", apk);
        mServer.cutAfter = UpdateManager.BLOCK_SIZE + 500000;
        assertNull("cut off: nothing to install", runUpdate(false));

        assertArrayEquals(apk, installed(runUpdate(false)));
        assertEquals("bytes=" + UpdateManager.BLOCK_SIZE + "-", mServer.lastRange);

        byte[] bad = apk.clone();
        bad[10] ^= 1;
        serve("game.apk", apk = random(apk.length, 4));
        Files.write(new File(mUpdateDir, "mirror/game.apk").toPath(), bad);
        assertArrayEquals(apk, installed(runUpdate(false)));
    }

    @Test
    public void aListedPatchIsAppliedToTheInstalledApk() throws Exception {
        byte[] oldApk = Files.readAllBytes(new File(mActivity.getPackageCodePath()).toPath());
        byte[] newApk = oldApk.clone();
        System.arraycopy(random(3000, 6), 0, newApk, 800, 3000);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(oldApk, newApk, patch);
        serve("version", "2 1.1".getBytes("UTF-8"));
        serve("game.apk", random(20000, 7));
        serve("game.patch", patch.toByteArray());
        assertArrayEquals(newApk, installed(runUpdate(false)));
    }

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    @Test
    public void updateResourceMovesTheZipsFilesInAndRefusesEntriesThatClimbOut() throws Exception {
        serve("version", "1 1.0".getBytes("UTF-8"));
        serve("res.zip", zip("../evil.txt", "x", "img/a.txt", "a"));
        UpdateManager manager = new UpdateManager(mActivity);
        assertFalse(manager.isResourcesUpdated());
        assertNull(runUpdate(true));
        assertFalse(new File(manager.getUpdateDir(), "evil.txt").exists());
        assertFalse(manager.getResourceManifestFile().exists());

        serve("res.zip", zip("img/a.txt", "a", "img/sub/b.txt", "b", "top.txt", "t"));
        assertNull(runUpdate(true));
        File dir = manager.getExternalFilesDir();
        assertEquals("b", new String(Files.readAllBytes(new File(dir, "img/sub/b.txt").toPath()), "UTF-8"));
        assertEquals("t", new String(Files.readAllBytes(new File(dir, "top.txt").toPath()), "UTF-8"));
        Properties manifest = new Properties();
        manifest.load(new FileInputStream(manager.getResourceManifestFile()));
        assertEquals("1", manifest.getProperty("version"));
        assertEquals("img/a.txt,img/sub/b.txt,top.txt", manifest.getProperty("files"));
        assertTrue(manager.isResourcesUpdated());
        final Recorder recorder = new Recorder();
        manager.setListener(recorder);
        manager.checkForNewResources();
        assertEquals("[updated]", recorder.events.toString());
    }

    @Test
    public void fileToolsPatchChecksumAndDelete() throws Exception {
        File base = new File(mActivity.getFilesDir(), "base");
        File out = new File(mActivity.getFilesDir(), "out");
        base.mkdirs();
        byte[] oldText = random(4000, 8);
        byte[] newText = oldText.clone();
        newText[100] ^= 7;
        Files.write(new File(base, "changed.bin").toPath(), oldText);

        ByteArrayOutputStream patchBytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(patchBytes);
        byte[] added = random(50000, 10);
        gzip.write(added);
        gzip.close();
        int gzipSize = patchBytes.size();
        Diff.diff(oldText, newText, patchBytes);
        File patchFile = new File(mActivity.getFilesDir(), "p.patch");
        Files.write(patchFile.toPath(), patchBytes.toByteArray());
        SolarPatch patch = new SolarPatch();
        patch.getAddedFiles().add(new SolarPatch.Record("dir/added.txt", 0, gzipSize, 1));
        patch.getChangedFiles().add(new SolarPatch.Record("changed.bin", gzipSize, patchBytes.size() - gzipSize, 1));

        UpdateManager manager = new UpdateManager(mActivity);
        final Recorder recorder = new Recorder();
        manager.setListener(recorder);
        manager.applyPatch(patchFile, patch, null, base, out);
        TestSupport.idleUntil(() -> recorder.events.contains("patched"));
        assertEquals(2, ((UpdateManager.PatchState) recorder.state).mFiles.size());
        assertArrayEquals(added, Files.readAllBytes(new File(out, "dir/added.txt").toPath()));
        assertArrayEquals(newText, Files.readAllBytes(new File(out, "changed.bin").toPath()));

        manager.checksum(patchFile);
        TestSupport.idleUntil(() -> recorder.events.contains("checksum"));
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(patchBytes.toByteArray())) {
            md5.append(String.format("%02x", b));
        }
        assertEquals(md5.toString(), ((UpdateManager.ChecksumState) recorder.state).mHexDigest);

        manager.deleteContent(out);
        TestSupport.idleUntil(() -> recorder.events.contains("deleted"));
        assertTrue(out.isDirectory());
        assertEquals(0, out.list().length);
        recorder.events.clear();
        manager.delete(base);
        TestSupport.idleUntil(() -> recorder.events.contains("deleted"));
        assertFalse(base.exists());
    }
}
