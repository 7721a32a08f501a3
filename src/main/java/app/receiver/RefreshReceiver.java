/*
 * Hands each received broadcast's intent, unchanged, to the listener fixed at construction. The
 * listener decides what a refresh means, and the receiver holds no other state.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the refresh broadcast on to its listener.
 */
public class RefreshReceiver extends BroadcastReceiver {
    private final RefreshListener listener;

    public RefreshReceiver(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onRefreshRequested(intent);
    }
}
