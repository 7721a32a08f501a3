package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

// Media downloads of feed items (the download id is the item id) and the bars' state; there is no player UI.
public class MediaManager {
    private final ApplicationContext app;
    private boolean barsShown = true;

    public MediaManager(ApplicationContext app) {
        this.app = app;
    }

    public void onBarsHidden() {
        barsShown = false;
    }

    public void onBarsShown() {
        barsShown = true;
    }

    public boolean isBarsShown() {
        return barsShown;
    }

    public void removeDownload(FeedItem item) {
        DownloadManager manager = getManager(item);
        if (manager != null)
            manager.removeDownload(item.getFeedItemId().toString());
    }

    // A failed download is added again (that restarts it); any other is let go with no stop reason.
    public void resumeDownload(FeedItem item) {
        DownloadManager manager = getManager(item);
        if (manager == null)
            return;
        Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
        if (download != null && download.state == Download.STATE_FAILED)
            manager.addDownload(download.request);
        else
            manager.setStopReason(item.getFeedItemId().toString(), Download.STOP_REASON_NONE);
    }

    public void pauseDownload(FeedItem item) {
        DownloadManager manager = getManager(item);
        if (manager != null)
            manager.setStopReason(item.getFeedItemId().toString(), 1);
    }

    private DownloadManager getManager(FeedItem item) {
        ExoDownLoadManger exo = ExoDownLoadManger.getSingle();
        if (exo == null || item == null || item.getFeedItemId() == null)
            return null;
        return exo.getDownloadManager();
    }
}
