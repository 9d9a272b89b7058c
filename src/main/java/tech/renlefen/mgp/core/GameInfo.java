/*
 * Game launch data; the tests map engine 1 to eUrl and engine 5 to autUrl.
 */
package tech.renlefen.mgp.core;

public class GameInfo {
    public int engine;
    public String eUrl;
    public String autUrl;
    public int unityFrameworkType;
}
