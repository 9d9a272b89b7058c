/*
 * Empty class with no members, state or behaviour.
 */
package game.common;

public class LoadHelper {
}
