/*
 * Handles the result of the load-game state change: success makes the host's game view visible
 * unless the host is released, and failure is only logged.
 */
package game.unity;

import android.view.View;

import tech.renlefen.mgp.core.ISudListenerNotifyStateChange;
import tech.renlefen.mgp.logger.SudLogger;

/**
 * Shows the game view once the game has loaded.
 */
public class LoadGameListener implements ISudListenerNotifyStateChange {

    public final UnityGameHost state;

    public LoadGameListener(UnityGameHost state) {
        this.state = state;
    }

    @Override
    public void onSuccess(String dataJson) {
        // A released host keeps its view hidden even after a late success.
        if (!state.released) {
            state.unityPlayer.gameView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFailure(int retCode, String retMsg) {
        SudLogger.e(UnityGameHost.TAG, "load game failed: " + retCode + " " + retMsg);
    }
}
