package game.download.model;

/**
 * Holds what verify compares: expected against installed version, and the two files in dir against
 * their recorded sizes.
 */
public class PackageInfo {
    public PackageType packageType;
    public String expectedVersion;
    public String installedVersion;
    public String dir;
    public String firstFileName;
    public long firstFileSize;
    public String secondFileName;
    public long secondFileSize;
}
