/*
 * Extends LoaderCallback, so the downloader hands the processor itself back as the loader callback
 * in onSuccess and onFailure.
 */
package game.download.process;

import java.io.File;

import game.loader.callback.LoaderCallback;

/**
 * Turns a downloaded package file into its installed result.
 */
public interface PackageProcessor extends LoaderCallback {

    void process(File downloadedFile, long totalSize, Object extra, Callback callback);

    interface Callback {
    }
}
