/*
 * Ties one game, by mgId, to a host container and a DynamicLibrary player. loadGame starts the
 * player with a UnityViewCallback built from the game info, path and id. notifyStateChange later
 * forwards states to the game through the player's session, or fails at once with -1 while that
 * session is not ready.
 */
package game.unity;

import android.view.ViewGroup;

import game.unity.state.GameSession;
import tech.renlefen.mgp.core.GameInfo;
import tech.renlefen.mgp.core.ISudListenerNotifyStateChange;

/**
 * One Unity game mounted in the host's container.
 */
public class UnityGameHost {

    public static final String TAG = "SudMGP " + UnityGameHost.class.getSimpleName();

    public final ViewGroup container;
    public final long mgId;
    public final DynamicLibrary unityPlayer = new DynamicLibrary();
    public boolean released;
    public int unityFrameworkType;
    public String gamePath;

    public UnityGameHost(ViewGroup container, long mgId) {
        this.container = container;
        this.mgId = mgId;
    }

    public void loadGame(String libraryPath, GameInfo gameInfo, String gamePath) {
        // The container only supplies the context that starts the activity; mgId is passed on as a
        // string.
        unityPlayer.load(container.getContext(), libraryPath,
                new UnityViewCallback(this, gameInfo, gamePath, String.valueOf(mgId)));
    }

    public void notifyStateChange(String state, String dataJson, ISudListenerNotifyStateChange listener) {
        GameSession session = unityPlayer.session;
        if (session.isReady()) {
            session.gameCallback.notifyStateChange(session.handle, state, dataJson, listener);
        } else {
            listener.onFailure(-1, "game session is not ready");
        }
    }
}
