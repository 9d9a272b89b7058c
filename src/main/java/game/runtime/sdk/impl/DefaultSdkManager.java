/*
 * Implements SdkManager with no behaviour; the constructor ignores its arguments.
 */
package game.runtime.sdk.impl;

import android.content.Context;

import game.runtime.sdk.SdkManager;
import game.runtime.storage.RuntimePreferences;

public class DefaultSdkManager implements SdkManager {

    public DefaultSdkManager(Context context, RuntimePreferences preferences) {
    }
}
