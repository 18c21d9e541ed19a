// Stand-in for Google Play Services vision's barcode result (the real library needs Google Play Services, which can't be had here).
package com.google.android.gms.vision.barcode;

/**
 * One decoded barcode.
 */
public class Barcode {

    /** The text encoded in the barcode, as decoded. */
    public String rawValue;

    /** The same text, for display. */
    public String displayValue;
}
