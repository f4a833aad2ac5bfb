package com.mivorio.dev712412.app984435;

import android.os.AsyncTask;

/**
 * A track-info lookup: the player screens keep the one running in a field of this type so they
 * can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
