/*
 * Input to one download: the URL, a key, and an extra value handed unchanged to the processor.
 */
package game.download.model;

public class DownloadRequest {
    public PackageType packageType;
    public String url;
    public String key;
    public Object extra;
}
