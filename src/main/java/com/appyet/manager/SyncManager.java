package com.appyet.manager;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.common.Logger;
import app.parser.feed.AtomParser;
import app.parser.feed.ParseResult;
import app.parser.feed.RdfParser;
import app.parser.feed.RssParser;

/**
 * Fetches the feeds on a background thread, saves the items not stored yet and sends the refresh
 * broadcast when a sync is over.
 */
public class SyncManager {
    private final ApplicationContext app;
    private final AtomicInteger runningCount = new AtomicInteger();

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    public int getRunningCount() {
        return runningCount.get();
    }

    /**
     * Syncs the feeds of every active module.
     */
    public void syncAll(boolean notify) {
        sync(true, null, notify);
    }

    /**
     * Syncs the feeds of one module.
     */
    public void syncModule(Long moduleId, boolean notify) {
        sync(false, moduleId, notify);
    }

    private void sync(final boolean all, final Long moduleId, final boolean notify) {
        runningCount.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Feed> feeds = all ? app.databaseHelper.getActiveFeeds() : app.databaseHelper.getModuleFeeds(moduleId);
                    for (Feed feed : feeds)
                        syncFeed(feed);
                } catch (Exception ex) {
                    Logger.error(ex);
                } finally {
                    runningCount.decrementAndGet();
                }
                // One broadcast per sync: the list ignores one that comes while it is refreshing.
                if (notify)
                    sendRefresh();
            }
        }, "Sync").start();
    }

    /**
     * Parses a feed as RSS, then Atom, then RDF, and saves its new items. A feed that fails is
     * logged and skipped.
     */
    private void syncFeed(Feed feed) {
        try {
            ParseResult result = new RssParser(app).parse(feed);
            if (result.getStatus() == ParseResult.Status.Failed)
                result = new AtomParser(app).parse(feed);
            if (result.getStatus() == ParseResult.Status.Failed)
                result = new RdfParser(app).parse(feed);
            if (result.getStatus() != ParseResult.Status.Success) {
                Logger.debug("Sync skipped " + feed.getLink() + ": " + result.getStatus());
                return;
            }
            List<FeedItem> items = result.getFeed().getFeedItems();
            for (FeedItem item : items)
                prepareItem(feed, item);
            saveItems(items, false);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Fills what the database and the list need that the feed left out.
     */
    public void prepareItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        if (item.getTitle() == null || item.getTitle().length() == 0)
            item.setTitle(item.getLink() != null ? item.getLink() : "");
        if (item.getPubDate() == null)
            item.setPubDate(new Date());
        item.setIsRead(false);
        item.setIsStar(false);
        item.setIsDeleted(false);
        if (item.getEnclosureCurrentPosition() == null)
            item.setEnclosureCurrentPosition(0);
    }

    /**
     * Stores the items their feed does not hold yet (same link), each under a new row id; the others
     * take their stored row's id.
     * Synchronized so that two syncs cannot both store one item.
     */
    public synchronized void saveItems(List<FeedItem> items, boolean sendRefresh) {
        for (FeedItem item : items) {
            Long id = app.databaseHelper.findFeedItemId(item.getFeed().getFeedId(), item.getLink());
            item.setFeedItemId(id != null ? id : app.databaseHelper.insertFeedItem(item));
        }
        if (sendRefresh)
            sendRefresh();
    }

    private void sendRefresh() {
        app.sendBroadcast(new Intent(app.refreshAction).setPackage(app.getPackageName()));
    }
}
