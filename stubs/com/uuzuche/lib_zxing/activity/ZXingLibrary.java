// Stand-in for the QR library's com.uuzuche.lib_zxing.activity.ZXingLibrary, which no registry serves.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {
    /**
     * The library keeps the screen's metrics here for its camera scanner. This stand-in has no
     * scanner, and making a code image needs no screen metrics, so there is nothing to keep.
     */
    public static void initDisplayOpinion(Context context) {
    }
}
