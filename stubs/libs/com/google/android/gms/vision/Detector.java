// Stand-in for Google Play Services vision's detector (the real library needs Google Play Services, which can't be had here).
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items in frames and hands each frame's findings to its processor, on the thread that
 * calls {@link #receiveFrame}.
 */
public abstract class Detector<T> {

    private Processor<T> processor;

    /** Finds the items in one frame, keyed by an id that stays the same for the same item. */
    protected abstract SparseArray<T> detect(Frame frame);

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Always true: the stand-in needs nothing to be downloaded. */
    public boolean isOperational() {
        return true;
    }

    /** Detects items in the frame and hands them to the processor, if one is set. */
    public synchronized void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (processor != null) {
            processor.receiveDetections(new Detections<>(items));
        }
    }

    /** Releases the processor; later frames go nowhere. */
    public synchronized void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /**
     * Receives the findings of each frame.
     */
    public interface Processor<T> {

        void receiveDetections(Detections<T> detections);

        void release();
    }

    /**
     * The items found in one frame.
     */
    public static class Detections<T> {

        private final SparseArray<T> items;

        Detections(SparseArray<T> items) {
            this.items = items;
        }

        SparseArray<T> items() {
            return items;
        }
    }
}
