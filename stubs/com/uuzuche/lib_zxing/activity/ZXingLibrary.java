package com.uuzuche.lib_zxing.activity;

import android.content.Context;

/**
 * Stand-in for the lib_zxing scanning library, which is not served here. The camera is a device
 * and is not rebuilt: there is nothing to set up.
 */
public class ZXingLibrary {
    public static void initDisplayOpinion(Context context) {
    }
}
