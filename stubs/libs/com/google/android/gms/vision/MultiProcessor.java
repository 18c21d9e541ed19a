// Stand-in for Google Play Services vision's multi-item processor (the real library needs Google Play Services, which can't be had here).
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Gives each detected item its own tracker, made by a factory: onNewItem when an id first
 * appears, onUpdate when it is seen again, onMissing while it is absent, and onDone after
 * {@value #MAX_MISSED_FRAMES} frames in a row without it (or on release).
 */
public class MultiProcessor<T> implements Detector.Processor<T> {

    private static final int MAX_MISSED_FRAMES = 3;

    private final Factory<T> factory;
    private final SparseArray<Tracker<T>> trackers = new SparseArray<>();
    private final SparseArray<Integer> missed = new SparseArray<>();

    private MultiProcessor(Factory<T> factory) {
        this.factory = factory;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.items();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = trackers.get(id);
            missed.put(id, 0);
            if (tracker == null) {
                tracker = factory.create(item);
                trackers.put(id, tracker);
                tracker.onNewItem(id, item);
            } else {
                tracker.onUpdate(detections, item);
            }
        }
        for (int i = trackers.size() - 1; i >= 0; i--) {
            int id = trackers.keyAt(i);
            if (items.indexOfKey(id) >= 0) {
                continue;
            }
            Tracker<T> tracker = trackers.valueAt(i);
            int count = missed.get(id, 0) + 1;
            if (count > MAX_MISSED_FRAMES) {
                trackers.removeAt(i);
                missed.remove(id);
                tracker.onDone();
            } else {
                missed.put(id, count);
                tracker.onMissing(detections);
            }
        }
    }

    @Override
    public synchronized void release() {
        for (int i = 0; i < trackers.size(); i++) {
            trackers.valueAt(i).onDone();
        }
        trackers.clear();
        missed.clear();
    }

    /**
     * Makes the tracker for a newly detected item.
     */
    public interface Factory<T> {

        Tracker<T> create(T item);
    }

    /**
     * Builds a processor around a tracker factory.
     */
    public static class Builder<T> {

        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory);
        }
    }
}
