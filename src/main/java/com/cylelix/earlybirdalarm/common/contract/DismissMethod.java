/*
 * Three fixed strings naming the dismiss methods; comparisons must match case exactly.
 */
package com.cylelix.earlybirdalarm.common.contract;

public class DismissMethod {
    public static final String DEFAULT = "Default";
    public static final String BARCODE = "Barcode";
    public static final String SPEECH = "Speech";
}
