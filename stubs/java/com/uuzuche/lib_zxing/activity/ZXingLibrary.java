// Stand-in for ZXingLibrary of the lib_zxing library (com.uuzuche.lib_zxing), which no registry
// serves. The stand-in CaptureActivity shows no camera preview, so there is nothing to set up.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {
    /**
     * The body is empty here; the library's version records the screen's display metrics for
     * sizing its camera view.
     */
    public static void initDisplayOpinion(Context context) {
    }
}
