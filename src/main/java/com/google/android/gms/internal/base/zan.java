package com.google.android.gms.internal.base;

import android.os.Build;

/** Play services' platform check: true from Android 13 (API 33), where receivers need an export flag. */
public final class zan {
    public static boolean zaa() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
