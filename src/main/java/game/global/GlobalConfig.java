/*
 * Process-wide SDK config; the tests expect core download and check to fail while it is null.
 */
package game.global;

import game.config.SdkConfig;

public class GlobalConfig {

    /** Set by the host app. */
    public static SdkConfig sdkConfig;
}
