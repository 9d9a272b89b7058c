/*
 * Posts to the main thread's queue; the task runs later, never inline, even from the main thread.
 */
package tech.renlefen.mgp.base;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    public static void postUITask(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
