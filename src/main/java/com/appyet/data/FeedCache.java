/*
 * Finds the stored items of a query-driven module by matching it against the loaded metadata. It
 * also exposes public feed lists and id maps for other code to use directly.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FeedCache {
    private final ApplicationContext app;

    public List<Feed> feeds = new ArrayList<>();
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById = new Hashtable<>();

    public FeedCache(ApplicationContext app) {
        this.app = app;
    }

    // Items of a FeedQuery module: the metadata query whose module has this module's Guid; null when none.
    public List<FeedItem> queryFeedItems(Module module, long limit, long offset) {
        // Every query is checked against every metadata module, and the first query whose ModuleId
        // is the Id of a module with the same Guid wins.
        for (MetadataModuleFeedSql m : app.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule mm : app.metadata.MetadataModules) {
                // mm.Guid must be non-null because equals is called on it; a null module Guid just
                // matches nothing.
                if (mm.Id == m.ModuleId && mm.Guid.equals(module.getGuid())) {
                    return app.databaseHelper.queryFeedItems(m.Query, null, limit, offset);
                }
            }
        }
        return null;
    }
}
