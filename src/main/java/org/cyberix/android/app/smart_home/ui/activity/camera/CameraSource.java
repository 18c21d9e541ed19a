package org.cyberix.android.app.smart_home.ui.activity.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import timber.log.Timber;

/**
 * Opens the camera (android.hardware.Camera), shows its preview on a surface and hands each NV21
 * preview frame to the detector on a worker thread. Only the newest frame waits for the worker;
 * an older one that was not taken yet is dropped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = "CameraSource";

    /**
     * Preview buffers handed to the camera: one being filled while the worker reads the other.
     */
    private static final int BUFFER_COUNT = 2;

    private final Context context;
    private final Detector<?> detector;
    private final int facing;
    private final int requestedWidth;
    private final int requestedHeight;
    private final float requestedFps;
    private final String focusMode;
    private final String flashMode;

    private Camera camera;
    private FrameProcessor frameProcessor;
    private Thread processingThread;

    private CameraSource(Builder builder) {
        context = builder.context;
        detector = builder.detector;
        facing = builder.facing;
        requestedWidth = builder.requestedWidth;
        requestedHeight = builder.requestedHeight;
        requestedFps = builder.requestedFps;
        focusMode = builder.focusMode;
        flashMode = builder.flashMode;
    }

    /**
     * Opens the camera, shows the preview on the holder's surface and starts passing frames to the
     * detector. Does nothing when already started.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        int cameraId = findCameraId(facing);
        try {
            camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("Could not open the camera", e);
        }
        if (camera == null) {
            throw new IOException("No camera to open");
        }

        Camera.Parameters parameters = camera.getParameters();
        setPreviewSize(parameters);
        setPreviewFps(parameters);
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (focusMode != null && contains(parameters.getSupportedFocusModes(), focusMode)) {
            parameters.setFocusMode(focusMode);
        } else {
            Timber.tag(TAG).i("Focus mode %s is not supported", focusMode);
        }
        if (flashMode != null && contains(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        camera.setParameters(parameters);
        setDisplayOrientation(cameraId);

        // The frame size is read back, so it is the size the camera really delivers.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        int width = previewSize.width;
        int height = previewSize.height;
        Timber.tag(TAG).i("start: camera %s, preview %dx%d", cameraId, width, height);

        FrameProcessor processor = new FrameProcessor(camera, width, height);
        frameProcessor = processor;
        camera.setPreviewCallbackWithBuffer((data, cam) -> processor.setNextFrame(data));
        int bufferSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }

        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            releaseCamera();
            throw e;
        }
        camera.startPreview();

        processingThread = new Thread(frameProcessor, TAG);
        processingThread.start();
    }

    /**
     * Stops the worker and the preview and releases the camera; start may be called again.
     */
    public synchronized void stop() {
        if (processingThread != null) {
            frameProcessor.stop();
            try {
                processingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            processingThread = null;
        }
        releaseCamera();
    }

    /**
     * Stops the camera and releases the detector; this source is not used afterwards.
     */
    public synchronized void release() {
        stop();
        detector.release();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
            Timber.tag(TAG).i("camera released");
        }
    }

    /**
     * The id of the first camera facing the requested way, or -1 when none is listed (then the
     * default camera is opened).
     */
    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    /**
     * Picks the supported preview size closest to the requested one.
     */
    private void setPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return;
        }
        Camera.Size best = sizes.get(0);
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
    }

    /**
     * Picks the supported frame-rate range closest to the requested rate (ranges are in
     * frames per 1000 seconds).
     */
    private void setPreviewFps(Camera.Parameters parameters) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) {
            return;
        }
        int fps = (int) (requestedFps * 1000.0f);
        int[] best = ranges.get(0);
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        parameters.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    /**
     * Turns the preview to match the screen's rotation. Without camera info (no listed camera) the
     * preview keeps the sensor's own orientation.
     */
    private void setDisplayOrientation(int cameraId) {
        if (cameraId < 0) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Surface.ROTATION_0..ROTATION_270 are 0..3.
        int degrees = windowManager == null ? 0 : windowManager.getDefaultDisplay().getRotation() * 90;
        int angle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(angle);
    }

    private static boolean contains(List<String> values, String value) {
        return values != null && values.contains(value);
    }

    /**
     * Runs on the worker thread: waits for the newest preview frame, builds a Frame from it, gives
     * it to the detector and hands the buffer back to the camera.
     */
    private class FrameProcessor implements Runnable {

        private final Object lock = new Object();
        private final Camera frameCamera;
        private final int width;
        private final int height;
        private boolean active = true;
        private byte[] pendingData;

        FrameProcessor(Camera frameCamera, int width, int height) {
            this.frameCamera = frameCamera;
            this.width = width;
            this.height = height;
        }

        /**
         * Called on the camera's callback thread for each preview frame.
         */
        void setNextFrame(byte[] data) {
            synchronized (lock) {
                if (!active) {
                    return;
                }
                if (pendingData != null) {
                    // The worker has not taken the previous frame yet: it is dropped and its
                    // buffer goes back to the camera.
                    frameCamera.addCallbackBuffer(pendingData);
                }
                pendingData = data;
                lock.notifyAll();
            }
        }

        void stop() {
            synchronized (lock) {
                active = false;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (lock) {
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }
                    data = pendingData;
                    pendingData = null;
                }

                try {
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                            .build();
                    detector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    Timber.tag(TAG).e(e, "Frame not processed");
                } finally {
                    frameCamera.addCallbackBuffer(data);
                }
            }
        }
    }

    /**
     * Builds a camera source for a detector.
     */
    public static class Builder {

        private final Context context;
        private final Detector<?> detector;
        private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        private int requestedWidth = 640;
        private int requestedHeight = 480;
        private float requestedFps = 30.0f;
        private String focusMode;
        private String flashMode;

        public Builder(Context context, Detector<?> detector) {
            this.context = context;
            this.detector = detector;
        }

        /**
         * Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
         */
        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            requestedWidth = width;
            requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            requestedFps = fps;
            return this;
        }

        /**
         * One of Camera.Parameters' FOCUS_MODE_* values; an unsupported one is left unset.
         */
        public Builder setFocusMode(String mode) {
            focusMode = mode;
            return this;
        }

        /**
         * One of Camera.Parameters' FLASH_MODE_* values, or null to leave the flash as it is.
         */
        public Builder setFlashMode(String mode) {
            flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
