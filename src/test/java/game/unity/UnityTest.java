/*
 * Robolectric tests for how a UnityGameHost brings up a Unity view and starts a game. loadGame
 * starts a player activity, which is expected to put the library folder first in a class loader's
 * native paths, build a GameFrameLayout on the application context, mount it in the host's
 * container and finish. The built view stays in the static SudUnityPlayerActivity.gameView and is
 * reused by later hosts. Whether onGameObjectReady comes before or after the view mounts, the
 * tests expect exactly one load-game notification and the view to turn visible only then.
 */
package game.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.util.ReflectUtils;
import game.HostFixture;
import game.callback.GameCallback;
import game.unity.loader.NativeLibraryInjector;
import game.unity.view.GameFrameLayout;
import tech.renlefen.mgp.R;
import tech.renlefen.mgp.core.GameInfo;
import tech.renlefen.mgp.core.ISudListenerNotifyStateChange;
import tech.renlefen.mgp.engine.hub.real.unity.activity.SudUnityPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityTest {

    Application app;
    FrameLayout container;
    UnityGameHost host;
    GameInfo gameInfo = new GameInfo();
    List<String> received = new ArrayList<>();
    /**
     * Records each notification as "handle state json" and always answers success with an empty
     * JSON object, so tests can check the exact text sent.
     */
    GameCallback game = (handle, state, dataJson, listener) -> {
        received.add(handle + " " + state + " " + dataJson);
        listener.onSuccess("{}");
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The built view is cached statically, so it is cleared here; without this, a view built
        // in one test would be reused in the next.
        SudUnityPlayerActivity.gameView = null;
        container = new FrameLayout(app);
        host = new UnityGameHost(container, 7L);
        // Expected back unchanged as unityFrameworkType in the load-game JSON.
        gameInfo.unityFrameworkType = 2;
    }

    /**
     * Reads the loader's pathList and then its nativeLibraryDirectories by reflection, the same
     * field names the injector is tested against.
     */
    static List<File> nativeDirs(ClassLoader loader) throws Exception {
        Object pathList = ReflectUtils.ReflectHelper.getField(loader, "pathList").get(loader);
        return (List<File>) ReflectUtils.ReflectHelper.getField(pathList, "nativeLibraryDirectories").get(pathList);
    }

    /**
     * Builds the fixture activity from the intent the last loadGame started; that intent is taken
     * off the queue, so each call needs its own loadGame first.
     */
    SudUnityPlayerActivity launch() {
        return Robolectric.buildActivity(HostFixture.DevicePlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).create().get();
    }

    /**
     * Takes the UnityViewCallback path with the flag false, which the tests expect to give a
     * MATCH_PARENT view that stays hidden until the game object is ready.
     */
    GameFrameLayout mountFullSize() {
        GameFrameLayout view = new GameFrameLayout(app, null);
        host.unityPlayer.gameView = view;
        new UnityViewCallback(host, gameInfo, "/games/7", "7").onUnityViewCreated(view, false);
        return view;
    }

    @Test
    public void playerActivityInjectsTheLibraryAndHandsOverTheView() throws Exception {
        File libDir = new File(app.getFilesDir(), "unity-lib");
        libDir.mkdirs();
        // Empty dex path and only /system/lib as a native folder, so index 0 afterwards shows
        // whether libDir was injected.
        HostFixture.DevicePlayerActivity.loader = new PathClassLoader("", "/system/lib", getClass().getClassLoader());
        String nativeLibraryDir = app.getApplicationInfo().nativeLibraryDir;

        host.loadGame(libDir.getPath(), gameInfo, "/games/7");
        SudUnityPlayerActivity activity = launch();

        GameFrameLayout view = SudUnityPlayerActivity.gameView;
        assertEquals(libDir, nativeDirs(HostFixture.DevicePlayerActivity.loader).get(0));
        // Injection must change only the class loader, not the application's own native library
        // folder.
        assertEquals(nativeLibraryDir, app.getApplicationInfo().nativeLibraryDir);
        assertSame(app, view.getContext());
        // The view is built on the application context, so the stub player records no current
        // activity.
        assertNull(UnityPlayer.currentActivity);
        assertNotNull(view.findViewById(R.id.unitySurfaceView));
        assertSame(view, container.getChildAt(0));
        assertEquals(1, view.getLayoutParams().width);
        assertTrue(activity.isFinishing());

        // A second host with a new container must get the same cached view, moved rather than
        // rebuilt.
        container.removeView(view);
        FrameLayout next = new FrameLayout(app);
        new UnityGameHost(next, 8L).loadGame(libDir.getPath(), gameInfo, "/games/8");
        launch();
        assertSame(view, next.getChildAt(0));
    }

    @Test
    public void injectorPutsTheFolderFirstOnce() throws Exception {
        File dir = new File("/data/app/lib");
        // dir is already present after /system/lib, so the expected result [dir, /system/lib]
        // shows it is moved to the front without a duplicate.
        PathClassLoader loader = new PathClassLoader("", "/system/lib:" + dir, getClass().getClassLoader());
        NativeLibraryInjector.updateNativeLibraryPath(loader, dir);
        assertEquals(Arrays.asList(dir, new File("/system/lib")), nativeDirs(loader));

        OldLoader old = new OldLoader();
        // In the API 23-24 shape the directory list and the path elements are both rebuilt:
        // elements are [dir, /system/lib] followed by the system folder /vendor/lib.
        NativeLibraryInjector.prependNativeLibraryDir(old, dir);
        assertEquals(Arrays.asList(dir, new File("/system/lib")), old.pathList.nativeLibraryDirectories);
        assertEquals(Arrays.asList(dir, new File("/system/lib"), new File("/vendor/lib")),
                Arrays.asList(old.pathList.nativeLibraryPathElements));

        OldestLoader oldest = new OldestLoader();
        // dir is already first in the array, so the expected result is the same two entries, not
        // three.
        NativeLibraryInjector.addNativeLibraryDir(oldest, dir);
        assertEquals(Arrays.asList(dir, new File("/system/lib")), Arrays.asList(oldest.pathList.nativeLibraryDirectories));
    }

    /** Shaped like API 23-24's class loader. */
    static class OldLoader extends ClassLoader {
        OldPathList pathList = new OldPathList();
    }

    static class OldPathList {
        List<File> nativeLibraryDirectories = new ArrayList<>(Arrays.asList(new File("/system/lib"), new File("/data/app/lib")));
        List<File> systemNativeLibraryDirectories = new ArrayList<>(List.of(new File("/vendor/lib")));
        Object[] nativeLibraryPathElements;

        /**
         * Returns the Files themselves and ignores the other arguments, so the test can compare
         * path elements directly with Files.
         */
        Object[] makePathElements(List<File> files, File optimizedDirectory, List<java.io.IOException> suppressed) {
            return files.toArray();
        }
    }

    /** Shaped like API 14-22's class loader. */
    static class OldestLoader extends ClassLoader {
        OldestPathList pathList = new OldestPathList();
    }

    static class OldestPathList {
        File[] nativeLibraryDirectories = {new File("/data/app/lib"), new File("/system/lib")};
    }

    @Test
    public void gameObjectReadyAfterTheViewLoadsTheGameAndShowsIt() throws Exception {
        GameFrameLayout view = mountFullSize();
        assertSame(view, container.getChildAt(0));
        // Mounted before the game object is ready: attached but hidden, and nothing sent yet.
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertTrue(received.isEmpty());

        // Handle 42 must be the handle passed to the callback, followed by the load-game state and
        // its JSON.
        host.unityPlayer.onGameObjectReady(42L, game);
        assertEquals(1, received.size());
        assertTrue(received.get(0).startsWith("42 a2ms-notify-load-game "));
        // The JSON starts at the first brace, after the handle and state text.
        JSONObject json = new JSONObject(received.get(0).substring(received.get(0).indexOf('{')));
        assertEquals(7L, json.getLong("mgId"));
        assertEquals(2, json.getInt("unityFrameworkType"));
        assertEquals("/games/7", json.getString("gamePath"));
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void gameObjectReadyBeforeTheViewLoadsOnMount() {
        // Ready before mount is held in session.pendingReady, replayed when the view mounts, then
        // cleared.
        host.unityPlayer.onGameObjectReady(42L, game);
        assertTrue(received.isEmpty());
        assertEquals(View.VISIBLE, mountFullSize().getVisibility());
        assertEquals(1, received.size());
        assertNull(host.unityPlayer.session.pendingReady);
    }

    @Test
    public void notReadyOrReleasedHostLoadsNothing() {
        // A one-element array lets the anonymous listener store the failure code.
        int[] failure = new int[1];
        host.notifyStateChange("a2ms-notify-load-game", "{}", new ISudListenerNotifyStateChange() {
            public void onSuccess(String dataJson) {
            }

            public void onFailure(int retCode, String retMsg) {
                failure[0] = retCode;
            }
        });
        // Before any game object is ready, a load-game notification fails with -1.
        assertEquals(-1, failure[0]);

        // A released host must neither mount the view nor send the load-game notification.
        host.released = true;
        mountFullSize();
        host.unityPlayer.onGameObjectReady(42L, game);
        assertEquals(0, container.getChildCount());
        assertTrue(received.isEmpty());
    }
}
