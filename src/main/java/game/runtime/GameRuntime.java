/*
 * Keeps one process-wide runtime that pairs an SDK manager with a core installer. Both are built
 * over the same RuntimePreferences, so they share persisted state. init must run before
 * getInstance, which throws until it has. The static helpers decide engine support and pick URLs
 * from a GameInfo without needing the instance.
 */
package game.runtime;

import android.content.Context;

import game.runtime.core.CoreManager;
import game.runtime.download.CoreInstaller;
import game.runtime.sdk.SdkManager;
import game.runtime.sdk.impl.DefaultSdkManager;
import game.runtime.storage.RuntimePreferences;
import tech.renlefen.mgp.core.GameInfo;

/**
 * Process-wide runtime manager for SDK and core state.
 */
public class GameRuntime {

    public static GameRuntime instance;
    public final DefaultSdkManager sdkManager;
    public final CoreInstaller coreManager;

    /**
     * Only the first call builds the instance. Later calls keep it and ignore their context.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new GameRuntime(context);
        }
    }

    /** Returns the initialized runtime. */
    public static GameRuntime getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("SudGameRuntime hasn't been initialized");
        }
    }

    /**
     * Returns {@code true} for the supported engine and framework-type combinations.
     */
    public static boolean isSupportedEngine(int engine, int engineType) {
        // Engine 1 is accepted with any engineType. Engine 5 is accepted only with engineType 4,
        // so (5, 3) returns false and (1, 3) returns true.
        if (1 == engine) {
            return true;
        } else return 5 == engine
                && 4 == engineType;
    }

    /**
     * Selects the engine-specific URL.
     */
    public static String getEngineUrl(GameInfo gameInfo) {
        int engine = gameInfo.engine;
        if (1 == engine) {
            return gameInfo.eUrl;
        } else if (5 == engine) {
            return gameInfo.autUrl;
        }
        // Any other engine, such as 2, gets an empty string rather than null.
        return "";
    }

    /**
     * Both managers receive the same preferences object, so values one writes are visible to the
     * other.
     */
    public GameRuntime(Context context) {
        RuntimePreferences preferences = new RuntimePreferences(context);
        sdkManager = new DefaultSdkManager(context, preferences);
        coreManager = new CoreInstaller(context, preferences);
    }

    public SdkManager getSdkManager() {
        return sdkManager;
    }

    public CoreManager getCoreManager() {
        return coreManager;
    }
}
