/*
 * Loads the ygcore native library once, when this class is first initialized.
 */
package com.gallatra.play;

import android.content.Context;

import javax.crypto.SecretKey;

final class N {

    static {
        System.loadLibrary("ygcore");
    }

    public static native SecretKey k(Context ctx);
}
