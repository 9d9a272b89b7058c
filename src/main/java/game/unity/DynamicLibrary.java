/*
 * Launches the Unity player activity in a new task, first leaving it a Loader in a static field.
 * The Loader supplies the library path and receives the created player view. The view is kept in
 * gameView, which resume and the focus methods drive, so bindView must have run before they are
 * called. onGameObjectReady records the game's handle and callback in the shared session and runs
 * any listener that was waiting for them.
 */
package game.unity;

import android.content.Context;
import android.content.Intent;
import android.view.ViewTreeObserver;

import com.unity3d.player.IUnityPlayerLifecycleEvents;

import game.callback.GameCallback;
import game.unity.state.GameSession;
import game.unity.view.GameFrameLayout;
import game.unity.view.GameObjectReadyListener;
import tech.renlefen.mgp.engine.hub.real.unity.activity.SudUnityPlayerActivity;

/**
 * Starts the Unity player activity and drives the player view it hands back.
 */
public class DynamicLibrary implements ViewTreeObserver.OnWindowFocusChangeListener {

    public interface Loader {
        String getLibraryPath();

        void bindView(GameFrameLayout view, boolean isMiniGame);
    }

    public interface ViewCallback {
        void onUnityViewCreated(GameFrameLayout gameFrameLayout, boolean isMiniGame);

        String getGameId();
    }

    public static IUnityPlayerLifecycleEvents playerEvents;

    /**
     * UnityGameHost reads this to reach the game once it is ready.
     */
    public final GameSession session = new GameSession();
    public GameFrameLayout gameView;

    public void load(Context context, String libraryPath, ViewCallback callback) {
        // The static field holds one loader, so a second load replaces the one left for the first.
        SudUnityPlayerActivity.dynamicLibrary = new Loader() {
            @Override
            public String getLibraryPath() {
                return libraryPath;
            }

            @Override
            public void bindView(GameFrameLayout view, boolean isMiniGame) {
                gameView = view;
                callback.onUnityViewCreated(view, isMiniGame);
            }
        };
        Intent intent = new Intent(context, SudUnityPlayerActivity.class);
        // Required when the context is not an activity, such as the container's context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void resume() {
        // Throws NullPointerException if bindView has not yet set gameView.
        gameView.resume();
    }

    public void setWindowFocused(boolean focused) {
        gameView.windowFocusChanged(focused);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        setWindowFocused(hasFocus);
    }

    /** Called by the game once its game object is ready. */
    public void onGameObjectReady(long handle, GameCallback gameCallback) {
        session.handle = handle;
        session.gameCallback = gameCallback;
        session.loadRequested = true;
        // The listener is taken and cleared before it runs, so it fires at most once. Handle and
        // callback are set first, so it already sees them.
        GameObjectReadyListener pending = session.pendingReady;
        session.pendingReady = null;
        if (pending != null) {
            pending.onGameObjectReady();
        }
    }
}
