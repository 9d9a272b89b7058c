/*
 * Walks a host app through the SDK in order: serve a core zip locally, init the runtime, then
 * check, download and install the core, mount a game and send the ready signal. This class is both
 * the check callback and the download listener. onSuccess stores the installDir that loadGame
 * needs later, and done lets the test thread wait for either outcome. Each step prints a numbered
 * line.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import dalvik.system.PathClassLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.util.ReflectUtils;
import game.HostFixture;
import game.download.model.PackageType;
import game.loader.callback.LoaderCallback;
import game.runtime.GameRuntime;
import game.runtime.core.CoreManager;
import game.unity.UnityGameHost;
import tech.renlefen.mgp.core.GameInfo;

/**
 * A host app's part, step by step: run with {@code mvn -q test -Dtest=HostAppExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample implements CoreManager.CheckCallback, CoreManager.DownloadListener {

    /**
     * Set only by onSuccess, so it stays null after a failed download and loadGame then receives
     * null.
     */
    String installDir;
    boolean done;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String abi = ReflectUtils.ReflectHelper.getAbi();
        HostFixture server = new HostFixture();
        // The library sits under dynamic_load/<abi>/ and the jar under dynamic_load/; the tests
        // expect both to be flattened into the install directory.
        server.files.put("/core.zip", HostFixture.zip("dynamic_load/" + abi + "/libsud.so", "native library",
                "dynamic_load/sud-dex.jar", "dex"));
        // Points every ABI's URL at this zip, with version 1.0.0 and key "core-key".
        server.configure("/core.zip", "1.0.0");
        System.out.println("1. serving the core zip at " + server.url("/core.zip") + " for " + abi);

        GameRuntime.init(app);
        GameInfo gameInfo = new GameInfo();
        gameInfo.engine = 5;
        gameInfo.autUrl = server.url("/game");
        gameInfo.unityFrameworkType = 4;
        // The tests expect engine 5 with type 4 to be supported and to map to autUrl, so this
        // prints true and the server's /game URL.
        System.out.println("2. isSupportedEngine(5, 4) = " + GameRuntime.isSupportedEngine(5, 4)
                + ", getEngineUrl = " + GameRuntime.getEngineUrl(gameInfo));

        CoreManager core = GameRuntime.getInstance().getCoreManager();
        // Runs before any download, so the tests expect installed=false here.
        core.checkCore(0, this);
        core.downloadCore(0, PackageType.LoadMGPackageCore, abi, "core-key", this);
        // Idles the main looper until onSuccess or onFailure sets done, for about ten seconds at
        // most.
        HostFixture.await(() -> done);
        core.installCore(0, "core.zip", fName -> System.out.println("3. installCore: installed " + fName));
        // After a successful download the tests expect this second check to report installed=true.
        core.checkCore(0, this);

        FrameLayout container = new FrameLayout(app);
        // 1001 becomes the game's id and is passed on as "1001".
        UnityGameHost host = new UnityGameHost(container, 1001L);
        host.loadGame(installDir, gameInfo, "/games/1001");
        // Set before the activity is built, so every getClassLoader call on it returns this
        // loader: an empty dex path with /system/lib as the native search path.
        HostFixture.DevicePlayerActivity.loader = new PathClassLoader("", "/system/lib", getClass().getClassLoader());
        // Builds the activity from the intent that DynamicLibrary.load sent, after load left its
        // Loader in the static field.
        Robolectric.buildActivity(HostFixture.DevicePlayerActivity.class, shadowOf(app).getNextStartedActivity()).create();
        // gameView is assigned only in bindView, so this read relies on creating the activity
        // having called bindView.
        View view = host.unityPlayer.gameView;
        System.out.println("4. game view at index " + container.indexOfChild(view) + " of the container, "
                + view.getLayoutParams().width + "x" + view.getLayoutParams().height
                + "; device loader now " + HostFixture.DevicePlayerActivity.loader);

        // Acts as the game: the lambda is the GameCallback that notifyStateChange reaches, and it
        // answers every state with success and "{}".
        host.unityPlayer.onGameObjectReady(1L, (handle, state, dataJson, listener) -> {
            System.out.println("5. game received " + state + " " + dataJson + " (handle " + handle + ")");
            listener.onSuccess("{}");
        });
        // In this code only LoadGameListener.onSuccess sets the view to VISIBLE, so true means a
        // state change went through that listener.
        System.out.println("5. game view visible: " + (view.getVisibility() == View.VISIBLE));
        // Zero means the server stops at once, with no grace period.
        server.server.stop(0);
    }

    @Override
    public void onResult(boolean installed, String abi, String installDir) {
        System.out.println("3. checkCore: installed=" + installed + " abi=" + abi + " dir=" + installDir);
    }

    @Override
    public void onError(Throwable e) {
        System.out.println("3. checkCore error: " + e.getMessage());
    }

    @Override
    public void onStart() {
        System.out.println("3. download started");
    }

    @Override
    public void onProgress(long progress, long total) {
        System.out.println("3. download progress " + progress + "/" + total);
    }

    @Override
    public void onSuccess(String installDir, LoaderCallback loaderCallback) {
        System.out.println("3. download installed the core in " + installDir);
        this.installDir = installDir;
        done = true;
    }

    @Override
    public void onFailure(int errorCode, Throwable e, LoaderCallback loaderCallback) {
        System.out.println("3. download failed: " + e.getMessage());
        done = true;
    }
}
