package org.cyberix.android.app.smart_home.ui.activity.camera;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Forwards detected and updated barcodes to the hosting listener
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    /**
     * The host listener is held for the tracker's lifetime. Every detection is forwarded to it.
     */
    private BarcodeUpdateListener mBarcodeUpdateListener;

    /**
     * The context must implement BarcodeUpdateListener. Otherwise construction fails at once,
     * instead of failing on the first detection.
     */
    BarcodeGraphicTracker(Context context) {
        if (context instanceof BarcodeUpdateListener) {
            mBarcodeUpdateListener = (BarcodeUpdateListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void onNewItem(int id, final Barcode item) {
        mBarcodeUpdateListener.onBarcodeDetected(item);
    }


    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, final Barcode item) {
        // Updates go to the same callback as new items, so the listener may receive the same
        // barcode many times and must accept duplicates.
        mBarcodeUpdateListener.onBarcodeDetected(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
    }

    @Override
    public void onDone() {

    }

    public interface BarcodeUpdateListener {
        /**
         * Consume the item instance detected from an Activity or Fragment level by implementing
         * the BarcodeUpdateListener interface method onBarcodeDetected.
         */
        void onBarcodeDetected(Barcode barcode);
    }

}
