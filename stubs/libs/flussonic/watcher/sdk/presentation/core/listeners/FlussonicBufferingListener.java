// Stand-in for the Flussonic watcher SDK's buffering listener (the real SDK needs its video renderer and a Flussonic video server, which can't be had here).
package flussonic.watcher.sdk.presentation.core.listeners;

/**
 * Told when the player starts and stops buffering.
 */
public interface FlussonicBufferingListener {

    void onBufferingStart();

    void onBufferingStop();
}
