/*
 * Called once the game object is ready; DynamicLibrary holds one as pending until then.
 */
package game.unity.view;

public interface GameObjectReadyListener {

    void onGameObjectReady();
}
