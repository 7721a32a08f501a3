package com.appyet.exoplayer;

import android.content.Context;

import app.common.Logger;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

// Holds the app's one media DownloadManager, its cache in files/downloads, and the tracker.
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    // SimpleCache allows one instance per folder, so the cache outlives a re-init on the same folder.
    private static File cacheDir;
    private static ExoDatabaseProvider databaseProvider;
    private static SimpleCache cache;
    private static final Executor executor = Executors.newCachedThreadPool();

    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        downloadManager = new DownloadManager(context, databaseProvider, cache,
                new DefaultHttpDataSource.Factory(), executor);
        downloadTracker = new DownloadTracker(downloadManager);
    }

    // Called by the app at start. A second call (a new Application, as in tests) replaces the manager.
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File dir = new File(app.getFilesDir(), "downloads");
        if (single != null) {
            try {
                single.downloadManager.release();
                if (!dir.equals(cacheDir))
                    cache.release();
            } catch (Exception ex) {
                Logger.error(ex);
            }
            if (!dir.equals(cacheDir))
                cache = null;
        }
        if (cache == null) {
            databaseProvider = new ExoDatabaseProvider(app);
            cache = new SimpleCache(dir, new NoOpCacheEvictor(), databaseProvider);
            cacheDir = dir;
        }
        single = new ExoDownLoadManger(app);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
