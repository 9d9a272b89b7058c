/*
 * Record of a core package: version, URL, fileNameMd5 and three sizes.
 */
package game.runtime.download;

public class CoreInfo {
    public String version;
    public String url;
    public String fileNameMd5;
    public long totalSize;
    public long dexJarSize;
    public long libSoSize;
}
