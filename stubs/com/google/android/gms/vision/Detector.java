// Stand-in for Google Play services vision's Detector, which no registry here serves: it hands
// what it finds in each camera frame to its processor, until release() is called.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Stops the callbacks until setProcessor is called again. */
    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    /** Called by CameraSource with each preview frame (NV21). */
    void receiveFrame(byte[] nv21, int width, int height) {
        Processor<T> current = processor;
        if (current != null) {
            current.receiveDetections(new Detections<T>(detect(nv21, width, height)));
        }
    }

    protected abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
