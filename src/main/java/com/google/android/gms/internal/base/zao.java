/*
 * Gives one static entry point for registering a broadcast receiver. When zan.zaa() returns true,
 * it calls the registerReceiver overload that takes a flags argument and passes RECEIVER_EXPORTED.
 * Otherwise it calls the two-argument overload.
 */
package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public final class zao extends ContextCompat {

    /**
     * Registers the receiver, passing {@link Context#RECEIVER_EXPORTED} when {@code zan.zaa()} holds.
     */
    @Deprecated
    public static Intent zaa(
            Context context,
            BroadcastReceiver receiver,
            IntentFilter filter) {
        if (zan.zaa()) {
            return context.registerReceiver(
                    receiver,
                    filter,
                    zan.zaa()
                            ? Context.RECEIVER_EXPORTED
                            : 0);
        }

        // Reached only when zan.zaa() returned false, so no flags are passed.
        return context.registerReceiver(receiver, filter);
    }
}
