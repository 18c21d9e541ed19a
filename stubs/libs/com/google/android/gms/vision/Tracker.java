// Stand-in for Google Play Services vision's tracker (the real library needs Google Play Services, which can't be had here).
package com.google.android.gms.vision;

/**
 * Follows one item across frames; each callback does nothing unless overridden.
 */
public abstract class Tracker<T> {

    /** The item is seen for the first time. */
    public void onNewItem(int id, T item) {
    }

    /** The item is seen again. */
    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    /** The item is not in the latest frame. */
    public void onMissing(Detector.Detections<T> detections) {
    }

    /** The item is gone for good, or the detector was released. */
    public void onDone() {
    }
}
