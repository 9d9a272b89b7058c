/*
 * Attaches the Unity game view to the host container once it has been created. It also arranges
 * the load-game notification for when the game object is ready. Both steps are skipped once the
 * host is marked released. The ready handling either runs at once, when the player's session has
 * loadRequested set, or is parked in session.pendingReady for later. The notification sends mgId,
 * framework type and game path as JSON to the host, with a LoadGameListener.
 */
package game.unity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import game.unity.view.GameFrameLayout;
import game.unity.view.GameObjectReadyListener;
import tech.renlefen.mgp.core.GameInfo;
import tech.renlefen.mgp.logger.SudLogger;

/**
 * Owns the initial Unity view attachment and pre game-object wiring.
 */
public class UnityViewCallback implements DynamicLibrary.ViewCallback {

    public final UnityGameHost state;
    public final GameInfo gameInfo;
    public final String gamePath;
    public final String gameId;

    public UnityViewCallback(UnityGameHost state, GameInfo gameInfo, String gamePath, String gameId) {
        this.state = state;
        this.gameInfo = gameInfo;
        this.gamePath = gamePath;
        this.gameId = gameId;
    }

    @Override
    public void onUnityViewCreated(GameFrameLayout gameFrameLayout, boolean isMiniGame) {
        SudLogger.d(UnityGameHost.TAG, "onUnityViewCreated");
        if (!state.released) {
            if (!state.released) {
                if (isMiniGame) {
                    // Mini games get a 1x1 view at index 0, so the view is drawn first, behind the
                    // container's other children, while still attached.
                    ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
                    state.container.addView(gameFrameLayout, 0, lp);
                } else {
                    // Full games fill the container but are added as GONE, so they stay hidden
                    // until made visible.
                    ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    state.container.addView(gameFrameLayout, 0, lp);
                    gameFrameLayout.setVisibility(View.GONE);
                }
                // The player is registered for the container's window focus changes, then resumed
                // and marked focused right after the view is attached.
                state.container.getViewTreeObserver()
                        .addOnWindowFocusChangeListener(state.unityPlayer);

                gameFrameLayout.requestFocus();

                state.unityPlayer.resume();
                state.unityPlayer.setWindowFocused(true);
            }

            DynamicLibrary unityPlayer = state.unityPlayer;
            GameObjectReadyListener readyListener = new GameObjectReadyListener() {
                @Override
                public void onGameObjectReady() {
                    SudLogger.d(UnityGameHost.TAG, "onSudMGSDKGameObjectReady");
                    // Checked again here because this listener may run later, after the host has
                    // been released.
                    if (!state.released) {
                        SudLogger.d(UnityGameHost.TAG, "notifyLoadGame");
                        // The framework type and path are stored on the host first, so the JSON
                        // message and the host state carry the same values.
                        state.unityFrameworkType = gameInfo.unityFrameworkType;
                        state.gamePath = gamePath;
                        String message;
                        try {
                            JSONObject jo = new JSONObject();
                            jo.put("mgId", state.mgId);
                            jo.put("unityFrameworkType", state.unityFrameworkType);
                            jo.put("gamePath", state.gamePath);
                            message = jo.toString();
                        } catch (Exception e) {
                            // On a JSON error an empty message is still sent, so the load-game
                            // notification still goes out.
                            message = "";
                            SudLogger.e(UnityGameHost.TAG, e.toString());
                        }
                        state.notifyStateChange("a2ms-notify-load-game",
                                message, new LoadGameListener(state));
                    }
                }
            };

            // Run immediately when the session is already flagged, otherwise keep it until then
            if (unityPlayer.session.loadRequested) {
                // Clearing pendingReady here drops any listener parked earlier, so it is not run
                // later as well.
                readyListener.onGameObjectReady();
                unityPlayer.session.pendingReady = null;
            } else {
                // This replaces any listener parked by an earlier view creation.
                unityPlayer.session.pendingReady = readyListener;
            }
        }
    }

    @Override
    public String getGameId() {
        return gameId;
    }
}
