// Stand-in for the Flussonic watcher SDK's timeline listener (the real SDK needs its video renderer and a Flussonic video server, which can't be had here).
package flussonic.watcher.sdk.presentation.core.listeners;

/**
 * Told when the player's timeline collapses or expands, and when its controls hide or show, with
 * the height in pixels of the part that changed.
 */
public interface FlussonicCollapseExpandTimelineListener {

    void collapseToolbar(int height);

    void expandToolbar(int height);

    void hideToolbar(int height);

    void showToolbar(int height);
}
