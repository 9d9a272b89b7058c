/*
 * One shared, unbounded cached pool for download work.
 */
package game.download.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DownloadExecutors {

    public static final Executor IO = Executors.newCachedThreadPool();
}
