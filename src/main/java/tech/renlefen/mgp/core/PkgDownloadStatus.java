/*
 * Empty status type given to Listener.onStatus.
 */
package tech.renlefen.mgp.core;

public class PkgDownloadStatus {
}
