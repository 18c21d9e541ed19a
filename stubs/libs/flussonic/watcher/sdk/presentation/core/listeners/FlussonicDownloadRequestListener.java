// Stand-in for the Flussonic watcher SDK's download listener (the real SDK needs its video renderer and a Flussonic video server, which can't be had here).
package flussonic.watcher.sdk.presentation.core.listeners;

/**
 * Told when the user asks to download the archive between two times, in seconds since the epoch.
 */
public interface FlussonicDownloadRequestListener {

    void onDownloadRequest(long from, long to);
}
