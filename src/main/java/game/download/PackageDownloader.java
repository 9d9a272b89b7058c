/*
 * Downloads a package on a shared IO thread, streaming it to a file while reporting to a Listener,
 * then hands the file to a PackageProcessor whose callback triggers onSuccess. Only the latest
 * download can be cancelled: download replaces the running latch and clears the flag, and cancel
 * sets the flag and waits on that latch. verify is separate and compares an installed package
 * against its expected version and two file sizes.
 */
package game.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import game.download.executor.DownloadExecutors;
import game.download.model.DownloadRequest;
import game.download.model.PackageInfo;
import game.download.model.PackageType;
import game.download.process.PackageProcessor;
import game.loader.callback.LoaderCallback;
import tech.renlefen.mgp.core.PkgDownloadStatus;

/**
 * Fetches a package over HTTP and hands the file to its processor.
 */
public class PackageDownloader {

    public static class Holder {
        public static final PackageDownloader INSTANCE = new PackageDownloader();
    }

    public interface Listener {
        void onStart();

        void onTotalSize(long totalSize);

        void onProgress(long progress, long total);

        void onStatus(long pkgCount, long count, PkgDownloadStatus pkgStatus);

        void onSuccess(String url, long totalSize, Object installResult, LoaderCallback loaderCallback);

        void onFailure(int errorCode, Throwable e, LoaderCallback loaderCallback);

        PackageType getPackageType();
    }

    public final AtomicLong nextId = new AtomicLong();
    /** Set by cancel(); the download under way stops at its next read. */
    public volatile boolean cancelled;
    /**
     * Created with count 0, so a cancel before any download returns at once.
     */
    public volatile CountDownLatch running = new CountDownLatch(0);

    public long download(DownloadRequest request, String dir, String fileName,
                         Listener listener, PackageProcessor processor) {
        CountDownLatch done = new CountDownLatch(1);
        // The latch is set before the task is queued, so a cancel that follows download waits for
        // this download.
        running = done;
        // Cleared so that a cancel aimed at an earlier download does not stop this one.
        cancelled = false;
        DownloadExecutors.IO.execute(() -> {
            try {
                File file = new File(dir, fileName);
                long total = fetch(request.url, file, listener);
                // onSuccess comes only through the processor's callback. The size it gets is the
                // bytes read, not the header value.
                processor.process(file, total, request.extra, (ProcessCallback) installResult ->
                        listener.onSuccess(request.url, total, installResult, processor));
            } catch (IOException e) {
                // Only IOExceptions become onFailure, with code -1; the processor is passed as the
                // loader callback.
                listener.onFailure(-1, e, processor);
            } finally {
                // Released on every path, so a waiting cancel returns once the task ends.
                done.countDown();
            }
        });
        // The id goes back at once; cancel takes no id and always targets the latest download.
        return nextId.incrementAndGet();
    }

    public long fetch(String url, File file, Listener listener) throws IOException {
        listener.onStart();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 fails; a 404 gives "HTTP 404 for <url>".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // This is -1 when the server sends no length, as with a chunked response. That -1
            // reaches onTotalSize and every onProgress unchanged.
            long total = connection.getContentLengthLong();
            listener.onTotalSize(total);
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The flag is checked only after a read returns, so a stop lands with the next
                    // chunk and leaves a partial file behind.
                    if (cancelled) {
                        throw new IOException("download cancelled");
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    listener.onProgress(read, total);
                }
            }
            return read;
        } finally {
            connection.disconnect();
        }
    }

    /** Stops the download under way and waits at most timeout ms for it to end. */
    public void cancel(long timeout) {
        cancelled = true;
        try {
            running.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean verify(PackageInfo info) {
        // A null expected version always fails. A missing file has length 0, so it passes only
        // when its recorded size is 0.
        return info.expectedVersion != null && info.expectedVersion.equals(info.installedVersion)
                && new File(info.dir, info.firstFileName).length() == info.firstFileSize
                && new File(info.dir, info.secondFileName).length() == info.secondFileSize;
    }
}
