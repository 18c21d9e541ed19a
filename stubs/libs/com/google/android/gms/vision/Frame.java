// Stand-in for Google Play Services vision's image frame (the real library needs Google Play Services, which can't be had here).
package com.google.android.gms.vision;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

/**
 * One camera image, in NV21 or YV12, whose first width×height bytes are the luminance plane.
 */
public class Frame {

    private final ByteBuffer data;
    private final int width;
    private final int height;

    private Frame(ByteBuffer data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /** The luminance plane, one byte per pixel, row by row, at position 0. */
    public ByteBuffer getGrayscaleImageData() {
        ByteBuffer copy = data.duplicate();
        copy.rewind();
        return copy;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Builds a frame from image data.
     */
    public static class Builder {

        private ByteBuffer data;
        private int width;
        private int height;

        /** Takes an image in {@link ImageFormat#NV21} or {@link ImageFormat#YV12}. */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (format != ImageFormat.NV21 && format != ImageFormat.YV12) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            if (data == null || data.capacity() < width * height) {
                throw new IllegalArgumentException("Image data smaller than " + width + "x" + height);
            }
            this.data = data;
            this.width = width;
            this.height = height;
            return this;
        }

        public Frame build() {
            if (data == null) {
                throw new IllegalStateException("No image data set");
            }
            return new Frame(data, width, height);
        }
    }
}
