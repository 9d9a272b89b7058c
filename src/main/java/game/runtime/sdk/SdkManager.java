/*
 * Marker interface with no methods.
 */
package game.runtime.sdk;

public interface SdkManager {
}
