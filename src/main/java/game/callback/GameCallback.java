/*
 * Carries a state change to the game under its handle; the game answers through the listener.
 */
package game.callback;

import tech.renlefen.mgp.core.ISudListenerNotifyStateChange;

/**
 * Handed in by the game when its game object is ready.
 */
public interface GameCallback {

    void notifyStateChange(long handle, String state, String dataJson, ISudListenerNotifyStateChange listener);
}
