/*
 * Builds the app's shared services once, when the process starts: settings, metadata, feed cache,
 * database helper, managers and a view pool. Activities reach them through the public fields after
 * casting the application context. The construction order matters where one service reads another
 * while being set up. The class also carries small shared state for playback and refresh.
 */
package com.appyet.context;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.data.FeedCache;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.Analytics;
import com.appyet.manager.MediaManager;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.manager.ViewTracker;
import com.appyet.metadata.Metadata;

public class ApplicationContext extends Application {
    public Settings settings;
    public SyncManager syncManager;
    public DatabaseHelper databaseHelper;
    public FeedCache feedCache;
    public Metadata metadata;
    public ThemeManager themeManager;
    public AppConfig appConfig;
    public Analytics analytics;
    public ViewTracker viewTracker;
    public MediaManager mediaManager;
    /**
     * One pool kept for the whole app, so any RecyclerView given it can reuse row views that
     * another one dropped.
     */
    public RecyclerView.RecycledViewPool recycledViewPool;
    public boolean placeholdersDisabled = false;
    public String refreshAction;
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Prefixed with the package name, so the package a.b gets the action a.b.REFRESH.
        refreshAction = getPackageName() + ".REFRESH";
        settings = new Settings(this);
        settings.load();
        // The metadata comes first: the database takes its modules and feeds from it.
        metadata = Metadata.load(this);
        feedCache = new FeedCache(this);
        // Creating the helper opens nothing; its onCreate runs on the first database access and
        // then reads metadata.
        databaseHelper = new DatabaseHelper(this);
        syncManager = new SyncManager(this);
        themeManager = new ThemeManager(this);
        appConfig = new AppConfig(this);
        analytics = new Analytics();
        viewTracker = new ViewTracker();
        mediaManager = new MediaManager(this);
        recycledViewPool = new RecyclerView.RecycledViewPool();
        ExoDownLoadManger.init(this);
    }

    public int getRunningSyncCount() {
        return syncManager.getRunningCount();
    }

    // Drops the views kept for reuse and the memory SQLite holds beyond what it needs.
    public void trimMemory() {
        recycledViewPool.clear();
        // A static call that applies to the whole process, not only to this app's own helper.
        SQLiteDatabase.releaseMemory();
    }
}
