// Stand-in for Google Play services vision's CameraSource, which no registry here serves: it opens
// android.hardware.Camera on the given surface and hands every preview frame to its detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    private final Detector<?> detector;
    private final int requestedWidth;
    private final int requestedHeight;
    private final boolean autoFocusEnabled;
    private Camera camera;

    private CameraSource(Builder builder) {
        detector = builder.detector;
        requestedWidth = builder.requestedWidth;
        requestedHeight = builder.requestedHeight;
        autoFocusEnabled = builder.autoFocusEnabled;
    }

    /** Opens the camera and starts the preview on the holder; does nothing if already started. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size closest = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (closest == null || distance(size) < distance(closest)) {
                closest = size;
            }
        }
        if (closest != null) {
            parameters.setPreviewSize(closest.width, closest.height);
        }
        if (autoFocusEnabled && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);
        final Camera.Size previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Each frame is decoded right away on the thread that delivers it. The library's
                // CameraSource instead hands frames to its own processing thread and drops the
                // frames that arrive while one is still being detected.
                detector.receiveFrame(data, previewSize.width, previewSize.height);
            }
        });
        camera.startPreview();
        return this;
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }

    public static class Builder {

        private final Detector<?> detector;
        private int requestedWidth = 1024;
        private int requestedHeight = 768;
        private boolean autoFocusEnabled;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            requestedWidth = width;
            requestedHeight = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            autoFocusEnabled = enabled;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
