/*
 * Declares a callback that receives the Intent of a refresh request.
 */
package app.receiver;

import android.content.Intent;

public interface RefreshListener {
    void onRefreshRequested(Intent intent);
}
