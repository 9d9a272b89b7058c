// Plain stand-in for Unity's engine (not Unity's code): only what this library names.
package com.unity3d.player;

/**
 * Declares no methods, unlike Unity's interface, which has unload and quit callbacks.
 */
public interface IUnityPlayerLifecycleEvents {
}
