/*
 * Holds the mutable state of one mounted Unity host: the handle, the game callback, the per-id
 * listener and ready maps, and the ready listener parked until loadRequested is set.
 */
package game.unity.state;

import game.callback.GameCallback;
import game.common.LoadHelper;
import game.unity.view.GameObjectReadyListener;

import java.util.HashMap;

import tech.renlefen.mgp.core.ISudListenerNotifyStateChange;

/**
 * Runtime state for one mounted Unity host.
 */
public class GameSession {

    public static final String tag = "SudMGP " + GameSession.class.getSimpleName();

    public long handle = 0L;
    public GameCallback gameCallback = null;
    public LoadHelper loadHelper = new LoadHelper();
    public final HashMap<Long, ISudListenerNotifyStateChange> stateListeners = new HashMap<>();
    public final HashMap<Long, Boolean> readyFlags = new HashMap<>();
    public GameObjectReadyListener pendingReady = null;
    public boolean loadRequested = false;

    /**
     * Ready only when the handle is non-zero and a game callback is set. With the defaults 0L and
     * null, a new session is not ready.
     */
    public final boolean isReady() {
        if (handle == 0 || gameCallback == null) {
            return false;
        }
        return true;
    }
}
