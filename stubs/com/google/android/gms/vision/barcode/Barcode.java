// Stand-in for Google Play services vision's Barcode, which no registry here serves.
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int ALL_FORMATS = 0;

    public String displayValue;
}
