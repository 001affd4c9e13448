package com.pritetix.aghanirrailjazs;

import android.os.AsyncTask;

/**
 * A track-info lookup the screens hold while the progress dialog shows, so they can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
