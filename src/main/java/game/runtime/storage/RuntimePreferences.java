/*
 * Wraps the app-private shared preferences file "sud_runtime", opened once at construction.
 */
package game.runtime.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class RuntimePreferences {

    public final SharedPreferences preferences;

    public RuntimePreferences(Context context) {
        preferences = context.getSharedPreferences("sud_runtime", Context.MODE_PRIVATE);
    }
}
