package com.melsaza.songs.devpersia;

import android.os.AsyncTask;

/**
 * A background read of a track's information, which the screen cancels when it goes.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
}
