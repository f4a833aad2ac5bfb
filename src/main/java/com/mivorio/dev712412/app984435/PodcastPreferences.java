/*
 * Always reports the streaming player type, whatever the context, which is never read.
 */
package com.mivorio.dev712412.app984435;

import android.content.Context;

/**
 * Player settings read by the screens when they start.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
