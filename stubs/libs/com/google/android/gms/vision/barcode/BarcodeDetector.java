// Stand-in for Google Play Services vision's barcode detector, decoding with ZXing core (the real library needs Google Play Services, which can't be had here).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Decodes one barcode of any format ZXing knows from each frame's luminance plane, trying the
 * frame as it is and then turned a quarter (for a phone held upright). The item id is made from
 * the format and the text, so the same barcode keeps its id across frames.
 */
public final class BarcodeDetector extends Detector<Barcode> {

    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector() {
        reader.setHints(null);
    }

    @Override
    protected SparseArray<Barcode> detect(Frame frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        byte[] luminance = new byte[width * height];
        frame.getGrayscaleImageData().get(luminance);
        Result result = decode(luminance, width, height);
        if (result == null) {
            result = decode(rotate(luminance, width, height), height, width);
        }
        SparseArray<Barcode> found = new SparseArray<>();
        if (result != null) {
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            found.put((result.getBarcodeFormat() + ":" + result.getText()).hashCode(), barcode);
        }
        return found;
    }

    private Result decode(byte[] luminance, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                luminance, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** Turns a width×height plane a quarter clockwise into a height×width one. */
    private static byte[] rotate(byte[] plane, int width, int height) {
        byte[] turned = new byte[plane.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + (height - 1 - y)] = plane[y * width + x];
            }
        }
        return turned;
    }

    /**
     * Builds a detector; the context is not used.
     */
    public static class Builder {

        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
