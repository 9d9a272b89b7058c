/*
 * Marker interface with no methods, handed back alongside download outcomes.
 */
package game.loader.callback;

public interface LoaderCallback {
}
