/*
 * Extracts zip archives into a directory and reports file sizes, counting a missing file as zero.
 */
package game.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /** Extracts the zip into destDir; false when the file is not a readable zip. */
    public static boolean unzip(String zipPath, String destDir) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names keep their folders, so "dynamic_load/x86/libsud.so" lands at
                // destDir/dynamic_load/x86/libsud.so.
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A file entry may come with no directory entry before it, so its parents are
                // created here as well.
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    in.transferTo(os);
                }
            }
            // Reached only after every entry is written; a failure partway leaves the earlier
            // entries on disk.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static long getFileSize(File file) {
        return file.exists() ? file.length() : 0;
    }
}
