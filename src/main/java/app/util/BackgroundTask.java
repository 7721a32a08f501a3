package app.util;

import android.os.AsyncTask;

// The app's tasks: onPreExecute and onPostExecute on the main thread, doInBackground on a worker.
public abstract class BackgroundTask<P, G, R> extends AsyncTask<P, G, R> {
}
