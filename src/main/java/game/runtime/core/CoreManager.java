/*
 * Contract for the runtime core: check whether it is installed, download and unpack it for an ABI,
 * install a named file, and cancel a download. Results come only through the callbacks. The tests
 * expect a download to end in onSuccess with its install directory or in onFailure.
 */
package game.runtime.core;

import game.download.model.PackageType;
import game.loader.callback.LoaderCallback;

public interface CoreManager {

    /**
     * Returns an id. The tests expect 0, plus an immediate onFailure, when no config is set.
     */
    long downloadCore(int type, PackageType packageType, String abi, String coreKey, DownloadListener listener);

    void cancelDownload(int priority, long timeout);

    void installCore(int type, String fName, InstallCallback callback);

    void checkCore(int priority, CheckCallback callback);

    interface DownloadListener {
        void onStart();

        void onProgress(long progress, long total);

        void onSuccess(String installDir, LoaderCallback loaderCallback);

        void onFailure(int errorCode, Throwable e, LoaderCallback loaderCallback);
    }

    interface InstallCallback {
        void onInstalled(String fName);
    }

    interface CheckCallback {
        void onResult(boolean installed, String abi, String installDir);

        void onError(Throwable e);
    }
}
