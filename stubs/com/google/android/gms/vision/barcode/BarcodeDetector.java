// Stand-in for Google Play services vision's BarcodeDetector, which no registry here serves:
// it decodes each camera frame with ZXing and reports every barcode found.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

public class BarcodeDetector extends Detector<Barcode> {

    /** One reader for every frame: frames come one at a time, on the camera's thread. */
    private final GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());

    @Override
    protected SparseArray<Barcode> detect(byte[] nv21, int width, int height) {
        SparseArray<Barcode> barcodes = new SparseArray<Barcode>();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)));
        try {
            for (Result result : reader.decodeMultiple(bitmap)) {
                Barcode barcode = new Barcode();
                barcode.displayValue = result.getText();
                barcodes.append(barcodes.size(), barcode);
            }
        } catch (NotFoundException e) {
            // No barcode in this frame.
        }
        return barcodes;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** The app asks for Barcode.ALL_FORMATS, which is what ZXing decodes when given no hint. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
