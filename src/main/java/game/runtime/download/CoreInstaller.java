/*
 * Fetches the engine core zip for a requested ABI, using the URL, version and key from
 * GlobalConfig's runtime core config. The downloaded file then runs through coreProcessor, which
 * unzips it into the cache directory and copies libsud.so and sud-dex.jar into a per-ABI install
 * directory. It also saves their sizes as JSON in the shared preferences and finally wipes the
 * cache directory. checkCore later reads that JSON back and asks PackageDownloader to verify the
 * installed files against the configured version. Downloader events are re-posted to the UI thread
 * before they reach the caller's listener.
 */
package game.runtime.download;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import common.util.ReflectUtils;

import game.common.FileUtils;
import game.common.Md5Utils;
import game.config.SdkConfig;
import game.download.PackageDownloader;
import game.download.ProcessCallback;
import game.download.executor.DownloadExecutors;
import game.download.model.DownloadRequest;
import game.download.model.PackageInfo;
import game.download.model.PackageType;
import game.download.process.PackageProcessor;
import game.global.GlobalConfig;
import game.loader.callback.LoaderCallback;
import game.loading.GameLoader;
import game.runtime.core.CoreManager;
import game.runtime.storage.RuntimePreferences;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import tech.renlefen.mgp.base.ThreadUtils;
import tech.renlefen.mgp.core.PkgDownloadStatus;
import tech.renlefen.mgp.logger.SudLogger;

/**
 * Downloads, extracts, copies, and verifies the installed engine core.
 */
public class CoreInstaller implements CoreManager {

    /**
     * This is the result coreProcessor hands back. copied is only set to true inside the unzipped
     * branch, so a success needs both flags true.
     */
    public static class CoreInstallResult {
        public boolean unzipped;
        public boolean copied;
    }

    public static final String tag = "SudMGP " + CoreInstaller.class.getSimpleName();
    public final RuntimePreferences runtimePreferences;
    /**
     * Per-ABI directory under the app's files dir where libsud.so and sud-dex.jar are installed.
     * Unlike cacheDir, it is not deleted after processing.
     */
    public final String installDir;
    /**
     * Scratch directory under the app cache. It is passed as the download target and is the
     * extraction target, and it is deleted at the end of every processing run.
     */
    public final String cacheDir;

    public CoreInstaller(Context context, RuntimePreferences runtimePreferences) {
        this.runtimePreferences = runtimePreferences;
        installDir = new File(context.getFilesDir(), "sud/mgp/sudcore/" + ReflectUtils.ReflectHelper.getAbi())
                .getAbsolutePath();
        cacheDir = new File(context.getCacheDir(), "sud/mgp/sudcache")
                .getAbsolutePath();
    }

    @Override
    public long downloadCore(
            int type,
            PackageType packageType,
            String abi,
            String sudCoreKey,
            @NonNull DownloadListener pkgDownloadListener) {
        // A null config means the arm64-v8a URL, version or key is missing. In that case the
        // listener is told synchronously on the calling thread, and 0 is returned instead of the
        // downloader's result.
        var sdkSudCfg = getCoreConfig();
        if (sdkSudCfg == null) {
            pkgDownloadListener.onFailure(-1, new Throwable("sdkSudCfg url_arm64_v8a version key cannot be empty"), null);
            return 0;
        }

        // Picks the config URL for the requested abi. Unrecognised values such as "mips" fall back
        // to the arm64-v8a URL.
        String url;
        switch (abi) {
            case "armeabi-v7a":
                url = sdkSudCfg.urlArmeabiV7a;
                break;
            case "arm64-v8a":
                url = sdkSudCfg.urlArm64V8a;
                break;
            case "x86":
                url = sdkSudCfg.urlX86;
                break;
            case "x86_64":
                url = sdkSudCfg.urlX86_64;
                break;
            default:
                url = sdkSudCfg.urlArm64V8a;
                break;
        }
        // getCoreConfig only checks the arm64-v8a URL for emptiness, so the other ABI URLs may be
        // null here and are turned into an empty string.
        url = url == null ? "" : url;
        String version = sdkSudCfg.version;
        // The file name is the MD5 of the URL plus ".zip", so the same URL always maps to the same
        // zip name in cacheDir.
        String fName = Md5Utils.md5(url) + ".zip";

        // CoreInfo travels as request.extra so coreProcessor can record version, URL and file name
        // alongside the sizes it measures later.
        var coreInfo = new CoreInfo();
        coreInfo.version = version;
        coreInfo.url = url;
        coreInfo.fileNameMd5 = fName;

        // Both directories must exist before the download writes into cacheDir and the copy writes
        // into installDir.
        ReflectUtils.ReflectHelper.prepareDir(installDir);
        ReflectUtils.ReflectHelper.prepareDir(cacheDir);

        DownloadRequest request =
                new DownloadRequest();
        request.packageType = packageType;
        request.url = url;
        request.key = sudCoreKey;
        request.extra = coreInfo;

        // coreProcessor is supplied for post-download work. onSuccess expects a CoreInstallResult
        // as installResult and reports anything else as "core info empty".
        return PackageDownloader.Holder.INSTANCE.download(request,
                cacheDir, fName, new PackageDownloader.Listener() {
                    @Override
                    public void onStart() {
                        // Every downloader callback is re-posted with ThreadUtils.postUITask, so
                        // the caller's listener runs there regardless of which thread reports the
                        // event.
                        ThreadUtils.postUITask(() -> {
                            SudLogger.d(tag, "onDownloadStart");
                            pkgDownloadListener.onStart();
                        });
                    }

                    @Override
                    public void onTotalSize(long totalSize) {
                        // The total size is only logged. The caller's listener is not told about
                        // it.
                        ThreadUtils.postUITask(() -> {
                            SudLogger.d(tag, "onDownloadInfo totalSize=" + totalSize);
                        });
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        ThreadUtils.postUITask(() -> pkgDownloadListener.onProgress(progress, total));
                    }

                    // Per-package status updates are dropped and never reach the caller.
                    @Override
                    public void onStatus(long pkgCount, long count,
                                         PkgDownloadStatus pkgStatus) {
                    }

                    @Override
                    public void onSuccess(String url, long totalSize,
                                          Object installResult, LoaderCallback loaderCallback) {
                        ThreadUtils.postUITask(() -> {
                            // Failures are checked in order: a missing or foreign result, then a
                            // failed unzip, then a failed copy. Each one goes through this
                            // listener's own onFailure, which posts once more before the caller's
                            // onFailure runs.
                            if (installResult instanceof CoreInstallResult) {
                                CoreInstallResult result = (CoreInstallResult) installResult;
                                if (result.unzipped) {
                                    if (result.copied) {
                                        pkgDownloadListener.onSuccess(installDir, loaderCallback);
                                        SudLogger.d(tag, "onDownloadSuccess success");
                                    } else {
                                        onFailure(-1, new Throwable("copy runtime fail"), loaderCallback);
                                        SudLogger.d(tag, "onDownloadSuccess copy runtime fail");
                                    }
                                } else {
                                    onFailure(-1, new Throwable("unzip fail"), loaderCallback);
                                    SudLogger.d(tag, "onDownloadSuccess unzip fail");
                                }
                            } else {
                                onFailure(-1, new Throwable("core info empty"), loaderCallback);
                                SudLogger.d(tag, "onDownloadSuccess core info empty");
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode, Throwable e,
                                          LoaderCallback loaderCallback) {
                        ThreadUtils.postUITask(() ->
                                pkgDownloadListener.onFailure(errorCode, e, loaderCallback)
                        );
                    }

                    @Override
                    public PackageType getPackageType() {
                        return packageType;
                    }
                }, coreProcessor);
    }

    @Override
    public void cancelDownload(int priority, long timeout) {
        // Cancellation goes to the shared PackageDownloader instance with only the timeout.
        PackageDownloader.Holder.INSTANCE.cancel(timeout);
    }

    /**
     * Runs after a download completes. It checks its inputs, then does the unzip, copy and
     * preferences write on the DownloadExecutors.IO executor, so the calling thread is not
     * blocked. It reports one CoreInstallResult, or null, through the ProcessCallback.
     */
    public final PackageProcessor coreProcessor =
            new PackageProcessor() {
                @Override
                public void process(
                        File downloadedFile, long totalSize,
                        Object extra,
                        PackageProcessor.Callback callback) {
                    // A missing file, or an extra that is not a CoreInfo, is reported as null
                    // rather than as a CoreInstallResult.
                    if (downloadedFile == null || !(extra instanceof CoreInfo)) {
                        ((ProcessCallback) callback).onProcessed(null);
                        return;
                    }
                    var info = (CoreInfo) extra;
                    info.totalSize = totalSize;
                    String zipPath = downloadedFile.getPath();

                    DownloadExecutors.IO.execute(() -> {
                        // Extraction goes straight into cacheDir. The archive is therefore
                        // expected to hold a dynamic_load folder containing <abi>/libsud.so and
                        // sud-dex.jar, which is where copyCoreFiles reads from.
                        boolean unzipped = FileUtils.unzip(
                                zipPath, cacheDir);
                        boolean copied = false;
                        if (unzipped) {
                            // The ABI used here comes from ReflectHelper, the same source that
                            // names installDir, not from the abi argument given to downloadCore.
                            String abi = ReflectUtils.ReflectHelper.getAbi();
                            String temp = cacheDir + "/dynamic_load";
                            copied = copyCoreFiles(CoreInstaller.this, abi, temp, installDir);
                            if (copied) {
                                // Sizes are taken from the installed copies, because checkCore
                                // later verifies the files in installDir against these numbers.
                                var sudDexJar = new File(installDir + "/sud-dex.jar");
                                long sudDexSize = FileUtils.getFileSize(sudDexJar);

                                var libSudSo = new File(installDir + "/libsud.so");
                                long libSudSize = FileUtils.getFileSize(libSudSo);

                                info.dexJarSize = sudDexSize;
                                info.libSoSize = libSudSize;

                                // Persist the installed core info for later checks
                                String coreInfoJson;
                                // These key names must match the ones checkCore parses. If one is
                                // renamed, getString or getInt throws there and every later check
                                // reports not installed.
                                try {
                                    JSONObject object = new JSONObject();
                                    object.put("version", info.version);
                                    object.put("url", info.url);
                                    object.put("fNameMd5", info.fileNameMd5);
                                    object.put("fTotalSize", info.totalSize);
                                    object.put("fTotalSizeSudDexJar", info.dexJarSize);
                                    object.put("fTotalSizeLibSudSo", info.libSoSize);
                                    coreInfoJson = object.toString();
                                } catch (JSONException e) {
                                    coreInfoJson = null;
                                }
                                SharedPreferences.Editor editor = runtimePreferences.preferences.edit();
                                // If serialisation fails, the old record is removed, so checkCore
                                // reports not installed instead of using sizes from an earlier
                                // core.
                                if (coreInfoJson != null && !coreInfoJson.isEmpty()) {
                                    editor.putString("sudrt_game_core_info", coreInfoJson);
                                } else {
                                    editor.remove("sudrt_game_core_info");
                                }
                                // apply writes to disk asynchronously, but the in-memory
                                // preferences already hold the change for a following checkCore.
                                editor.apply();
                            }
                        }

                        // Runs whether or not the unzip and copy succeeded, clearing everything
                        // under cacheDir. Only installDir keeps the core.
                        ReflectUtils.ReflectHelper.deleteDir(cacheDir);

                        var installResult = new CoreInstallResult();
                        installResult.unzipped = unzipped;
                        installResult.copied = copied;
                        ((ProcessCallback) callback).onProcessed(installResult);
                    });
                }
            };

    /**
     * Copies libsud.so from the ABI subfolder first and returns false at once if that fails, so
     * sud-dex.jar is copied only after the native library. For example, temp "/c/dynamic_load"
     * with abi "arm64-v8a" copies "/c/dynamic_load/arm64-v8a/libsud.so" to targetDir +
     * "/libsud.so". The method returns true only when both copies report success.
     */
    public static boolean copyCoreFiles(CoreInstaller installer, String abi, String temp, String targetDir) {
        String libSudSoSrc = temp + "/" + abi + "/libsud.so";
        String libSudSoDest = targetDir + "/libsud.so";
        boolean copyLibSud = ReflectUtils.ReflectHelper.copyFile(libSudSoSrc, libSudSoDest);
        if (!copyLibSud) {
            return false;
        }

        String sudDexJarSrc = temp + "/sud-dex.jar";
        String sudDexJarDest = targetDir + "/sud-dex.jar";
        return ReflectUtils.ReflectHelper.copyFile(sudDexJarSrc, sudDexJarDest);
    }

    @Override
    public void installCore(int type,
                            String fName, @NonNull InstallCallback
                                    loadCallback) {
        // Does no work of its own. It logs full progress and passes fName straight back to the
        // callback on the calling thread.
        SudLogger.v(GameLoader.TAG, "core install progress: " + 100.0F);
        loadCallback.onInstalled(fName);
    }

    /**
     * Decides whether a usable core exists. A missing config is reported as an error, and an
     * absent or unreadable saved record gives false. Otherwise PackageDownloader verifies
     * installDir against the configured version and the saved file sizes.
     */
    @Override
    public void checkCore(int priority, CheckCallback
                                   loadCallback) {
        var sdkSudCfg = getCoreConfig();
        if (sdkSudCfg == null) {
            loadCallback.onError(new Throwable("sdkSudCfg url_arm64_v8a version key cannot be empty"));
            return;
        }

        String version = sdkSudCfg.version;

        if (loadCallback == null) {
            return;
        }

        CoreInfo gameCoreInfo;
        // Reads the record that coreProcessor writes. The empty default covers both a record never
        // written and one that was removed.
        String cache = runtimePreferences.preferences.getString("sudrt_game_core_info", "");
        if (cache != null && !cache.isEmpty()) {
            try {
                JSONObject object = new JSONObject(cache);
                CoreInfo parsed = new CoreInfo();
                gameCoreInfo = parsed;
                parsed.version = object.getString("version");
                parsed.url = object.getString("url");
                parsed.fileNameMd5 = object.getString("fNameMd5");
                // A missing key or a non-numeric value throws JSONException and is treated the
                // same as having no record.
                parsed.totalSize = object.getInt("fTotalSize");
                parsed.dexJarSize = object.getInt("fTotalSizeSudDexJar");
                parsed.libSoSize = object.getInt("fTotalSizeLibSudSo");
            } catch (JSONException e) {
                gameCoreInfo = null;
            }
        } else {
            gameCoreInfo = null;
        }
        if (gameCoreInfo == null) {
            loadCallback.onResult(false, ReflectUtils.ReflectHelper.getAbi(), installDir);
            return;
        }
        SudLogger.d(tag, "isCoreInstalled gameCoreInfo != null");

        // The expected version comes from the current config and the installed version from the
        // saved record. Both are handed to verify along with the two file names and their recorded
        // sizes in installDir.
        PackageInfo mgPackageInfo =
                new PackageInfo();
        mgPackageInfo.packageType = PackageType.LoadMGPackageCore;
        mgPackageInfo.expectedVersion = version;
        mgPackageInfo.installedVersion = gameCoreInfo.version;
        mgPackageInfo.dir = installDir;
        mgPackageInfo.firstFileName = "sud-dex.jar";
        mgPackageInfo.firstFileSize = gameCoreInfo.dexJarSize;
        mgPackageInfo.secondFileName = "libsud.so";
        mgPackageInfo.secondFileSize = gameCoreInfo.libSoSize;

        boolean check = PackageDownloader.Holder.INSTANCE.verify(mgPackageInfo);
        if (check) {
            // Both outcomes report the device ABI and installDir, so the caller knows where the
            // core is or should be.
            loadCallback.onResult(true, ReflectUtils.ReflectHelper.getAbi(), installDir);
        } else {
            loadCallback.onResult(false, ReflectUtils.ReflectHelper.getAbi(), installDir);
        }
    }

    /**
     * Returns the runtime core config only when its arm64-v8a URL, version and key are all
     * non-empty. A missing global config, runtime section or core section, or any empty field,
     * gives null. downloadCore and checkCore both treat that null as a configuration error.
     */
    public SdkConfig.CoreConfig getCoreConfig() {
        String url = null;
        String version = null;
        SdkConfig sdkConfig = GlobalConfig.sdkConfig;
        String key = null;

        if (sdkConfig != null && sdkConfig.runtime != null) {
            var config = sdkConfig.runtime.core;
            if (config != null) {
                url = config.urlArm64V8a;
                version = config.version;
                key = config.key;
            }
        }

        boolean isEmpty = url == null || url.isEmpty() || version == null || version.isEmpty() || key == null || key.isEmpty();
        // Reaching the non-null branch means sdkConfig, runtime and core were all non-null,
        // because the three fields are only assigned inside that guarded block.
        return isEmpty ? null : sdkConfig.runtime.core;
    }
}
