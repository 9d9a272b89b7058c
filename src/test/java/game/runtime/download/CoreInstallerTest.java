/*
 * Robolectric tests of the runtime core through CoreManager against a HostFixture server. They
 * cover GameRuntime's singleton rules, the engine rules, download, unpack and check of the core,
 * failure messages, and cancelling. Download keeps its results in volatile fields because they
 * arrive on a download thread, and download() waits until either installDir or failure is set.
 * Check results are read straight after checkCore, so the tests expect its callback before
 * checkCore returns.
 */
package game.runtime.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.util.ReflectUtils;
import game.HostFixture;
import game.download.model.PackageType;
import game.global.GlobalConfig;
import game.loader.callback.LoaderCallback;
import game.runtime.GameRuntime;
import game.runtime.core.CoreManager;
import tech.renlefen.mgp.core.GameInfo;

@RunWith(RobolectricTestRunner.class)
public class CoreInstallerTest {

    static final String ZIP = "/core.zip";
    /**
     * Path in the zip of the native library for the current ABI.
     */
    static final String LIB_SO = "dynamic_load/" + ReflectUtils.ReflectHelper.getAbi() + "/libsud.so";

    HostFixture host;
    CoreManager core;

    static class Download implements CoreManager.DownloadListener {
        volatile boolean started;
        volatile long progress;
        volatile String installDir;
        volatile Throwable failure;

        public void onStart() {
            started = true;
        }

        public void onProgress(long progress, long total) {
            this.progress = progress;
        }

        public void onSuccess(String installDir, LoaderCallback loaderCallback) {
            this.installDir = installDir;
        }

        public void onFailure(int errorCode, Throwable e, LoaderCallback loaderCallback) {
            failure = e;
        }
    }

    static class Check implements CoreManager.CheckCallback {
        /**
         * Boxed, so null means no callback came; assertFalse would then throw NullPointerException
         * on unboxing.
         */
        Boolean installed;
        Throwable error;

        public void onResult(boolean installed, String abi, String installDir) {
            this.installed = installed;
        }

        public void onError(Throwable e) {
            error = e;
        }
    }

    @Before
    public void setUp() throws IOException {
        // Clears the singleton so that each test starts from a fresh runtime; init alone would
        // keep the old one.
        GameRuntime.instance = null;
        GameRuntime.init(RuntimeEnvironment.getApplication());
        core = GameRuntime.getInstance().getCoreManager();
        host = new HostFixture();
        // A valid core zip: the library under the ABI folder and the dex jar one level up.
        host.files.put(ZIP, HostFixture.zip(LIB_SO, "native library", "dynamic_load/sud-dex.jar", "dex"));
        host.configure(ZIP, "1.0.0");
    }

    @After
    public void tearDown() {
        host.server.stop(0);
    }

    Download download() throws InterruptedException {
        Download listener = new Download();
        core.downloadCore(0, PackageType.LoadMGPackageCore, ReflectUtils.ReflectHelper.getAbi(), "core-key", listener);
        // Returns on either outcome; otherwise await fails with "timed out".
        HostFixture.await(() -> listener.installDir != null || listener.failure != null);
        return listener;
    }

    Check check() {
        Check check = new Check();
        core.checkCore(0, check);
        return check;
    }

    @Test
    public void runtimeIsOnePerProcessAndThrowsBeforeInit() {
        GameRuntime runtime = GameRuntime.getInstance();
        // A second init keeps the first instance.
        GameRuntime.init(RuntimeEnvironment.getApplication());
        assertSame(runtime, GameRuntime.getInstance());
        assertTrue(runtime.getCoreManager() instanceof CoreInstaller);
        assertSame(runtime.sdkManager, runtime.getSdkManager());
        // Reset so the test can show that getInstance throws before any init.
        GameRuntime.instance = null;
        assertThrows(IllegalStateException.class, GameRuntime::getInstance);
    }

    @Test
    public void engineRules() {
        assertTrue(GameRuntime.isSupportedEngine(1, 0));
        assertTrue(GameRuntime.isSupportedEngine(5, 4));
        // Engine 5 depends on the framework type: 4 passes and 3 fails.
        assertFalse(GameRuntime.isSupportedEngine(5, 3));
        assertFalse(GameRuntime.isSupportedEngine(2, 4));
        GameInfo info = new GameInfo();
        info.eUrl = "engine-url";
        info.autUrl = "aut-url";
        info.engine = 1;
        assertEquals("engine-url", GameRuntime.getEngineUrl(info));
        info.engine = 5;
        assertEquals("aut-url", GameRuntime.getEngineUrl(info));
        info.engine = 2;
        // An unsupported engine gives an empty string, not null.
        assertEquals("", GameRuntime.getEngineUrl(info));
    }

    @Test
    public void downloadInstallsTheCoreAndCheckFindsIt() throws Exception {
        assertFalse(check().installed);
        Download listener = download();
        assertNull(listener.failure);
        assertTrue(listener.started);
        // The last progress value equals the archive's byte count, so progress counts bytes of the
        // zip, not of the unpacked files.
        assertEquals(host.files.get(ZIP).length, listener.progress);
        Context context = RuntimeEnvironment.getApplication();
        // The install directory is files/sud/mgp/sudcore/<abi>, and both files sit directly in it,
        // not under dynamic_load.
        File dir = new File(context.getFilesDir(), "sud/mgp/sudcore/" + ReflectUtils.ReflectHelper.getAbi());
        assertEquals(dir.getAbsolutePath(), listener.installDir);
        assertEquals("native library".length(), new File(dir, "libsud.so").length());
        assertEquals("dex".length(), new File(dir, "sud-dex.jar").length());
        assertTrue(check().installed);
    }

    @Test
    public void checkFailsWhenAFileOrTheVersionChanged() throws Exception {
        File libSo = new File(download().installDir, "libsud.so");
        // Appending four bytes changes libsud.so's length, and that alone makes check fail.
        try (FileWriter writer = new FileWriter(libSo, true)) {
            writer.write("more");
        }
        assertFalse(check().installed);
        // A fresh download restores the files, so the next failure comes only from the version
        // change.
        download();
        host.configure(ZIP, "2.0.0");
        assertFalse(check().installed);
    }

    @Test
    public void installCoreReportsTheFile() {
        String[] installed = new String[1];
        core.installCore(0, "core.zip", fName -> installed[0] = fName);
        // The callback must run before installCore returns, because the array is read right after.
        assertEquals("core.zip", installed[0]);
    }

    @Test
    public void withoutConfigDownloadAndCheckFail() {
        GlobalConfig.sdkConfig = null;
        Download listener = new Download();
        // There is no wait here, so the failure must be reported before downloadCore returns, and
        // the id returned is 0.
        assertEquals(0, core.downloadCore(0, PackageType.LoadMGPackageCore, "x86", "core-key", listener));
        assertTrue(listener.failure.getMessage().contains("cannot be empty"));
        assertTrue(check().error.getMessage().contains("cannot be empty"));
    }

    @Test
    public void downloadFailures() throws Exception {
        host.configure("/missing.zip", "1.0.0");
        // The server has no such path, so the failure message mentions the 404.
        assertTrue(download().failure.getMessage().contains("404"));
        host.files.put(ZIP, "not a zip".getBytes());
        host.configure(ZIP, "1.0.0");
        // The served bytes are not a zip, so unpacking fails.
        assertEquals("unzip fail", download().failure.getMessage());
        host.files.put(ZIP, HostFixture.zip("dynamic_load/sud-dex.jar", "dex"));
        // The config still points at ZIP, but this zip lacks libsud.so for the ABI, so copying
        // fails.
        assertEquals("copy runtime fail", download().failure.getMessage());
        // None of the failed downloads left a core that check accepts.
        assertFalse(check().installed);
    }

    @Test
    public void cancelStopsTheDownloadUnderWay() throws Exception {
        host.server.createContext("/slow.zip", exchange -> {
            // A length of 0 makes the response chunked, so the client sees no length and the body
            // streams 200 KB over about ten seconds.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    body.write(new byte[1024]);
                    body.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException stopped) {
                // the client went away
            }
        });
        host.configure("/slow.zip", "1.0.0");
        Download listener = new Download();
        core.downloadCore(0, PackageType.LoadMGPackageCore, "x86", "core-key", listener);
        // Waits for at least one chunk, so the cancel lands on a download under way.
        HostFixture.await(() -> listener.progress > 0);
        // Waits up to five seconds for the download to end.
        core.cancelDownload(0, 5000);
        HostFixture.await(() -> listener.failure != null);
        // Matches the text that PackageDownloader.fetch throws when it sees the cancel flag.
        assertEquals("download cancelled", listener.failure.getMessage());
        assertNull(listener.installDir);
    }
}
