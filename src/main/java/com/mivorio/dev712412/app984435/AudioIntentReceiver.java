/*
 * Broadcast receiver that accepts any intent delivered to it and ignores it.
 */
package com.mivorio.dev712412.app984435;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
