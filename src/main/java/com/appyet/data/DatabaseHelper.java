/*
 * Owns the app's SQLite database of modules, feeds and feed items. On first creation it builds the
 * three tables and seeds modules and feeds from the loaded metadata, and any version change drops
 * and rebuilds everything. Raw queries turn rows into Module, Feed and FeedItem objects through
 * null-aware column readers, and each item takes its Feed from the shared feed cache when one is
 * there. Item lists pass through listFeedItems, which drops deleted items and items outside active
 * modules, applies the hide-read and sort settings, and pages the result. Writes change single
 * columns, and list updates share one transaction.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.FeedGroupData;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "app.db";
    /**
     * Raising the version runs onUpgrade, which wipes every row, read and star flags included.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String ACTIVE_MODULES = "SELECT ModuleId FROM Module WHERE IsActive = 1";
    // Feeds of active modules; preview items (FeedId -1) belong to none of them.
    private static final String ACTIVE_FEEDS = "SELECT FeedId FROM Feed WHERE ModuleId IN (" + ACTIVE_MODULES + ")";

    /**
     * Supplies the metadata for seeding, the settings for list filters and the feed cache for each
     * item's Feed.
     */
    private final ApplicationContext app;

    public DatabaseHelper(ApplicationContext app) {
        super(app, DATABASE_NAME, null, DATABASE_VERSION);
        this.app = app;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId has no AUTOINCREMENT because its values come from the metadata, and IsActive
        // defaults to 1.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Type TEXT, Name TEXT, Layout TEXT, "
                + "JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        // With AUTOINCREMENT, SQLite never hands out a deleted row's id again.
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Link TEXT, "
                + "Title TEXT, ImageLink TEXT)");
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Title TEXT, "
                + "Link TEXT, Description TEXT, PubDate INTEGER, EnclosureLink TEXT, EnclosureType TEXT, "
                + "EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER NOT NULL DEFAULT 0, "
                + "IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // The indexes serve the module-to-feed lookup, findFeedItemId's FeedId and Link search,
        // and the PubDate order of the lists.
        db.execSQL("CREATE INDEX IX_Feed_ModuleId ON Feed (ModuleId)");
        db.execSQL("CREATE INDEX IX_FeedItem_FeedId_Link ON FeedItem (FeedId, Link)");
        db.execSQL("CREATE INDEX IX_FeedItem_PubDate ON FeedItem (PubDate)");
        // onCreate runs inside the helper's creation transaction. If an insertOrThrow fails,
        // nothing is kept and the next open tries again.
        loadMetadata(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Child tables are dropped first. Whatever oldVersion is, all rows are lost and re-seeded
        // from metadata.
        db.execSQL("DROP TABLE IF EXISTS FeedItem");
        db.execSQL("DROP TABLE IF EXISTS Feed");
        db.execSQL("DROP TABLE IF EXISTS Module");
        onCreate(db);
    }

    // Modules keep their metadata Id; feeds get FeedId 1, 2, ... in metadata order.
    private void loadMetadata(SQLiteDatabase db) {
        for (MetadataModule mm : app.metadata.MetadataModules) {
            ContentValues cv = new ContentValues();
            cv.put("ModuleId", mm.Id);
            cv.put("Guid", mm.Guid);
            cv.put("Type", mm.Type);
            cv.put("Name", mm.Name);
            cv.put("Layout", mm.Layout);
            cv.put("JsonData", mm.JsonData);
            cv.put("IsActive", 1);
            // A duplicate metadata Id throws and aborts creation instead of being skipped.
            db.insertOrThrow("Module", null, cv);
        }
        // Numbering is explicit, so on every fresh database the third metadata feed gets FeedId 3.
        long feedId = 1;
        for (MetadataModuleFeed mf : app.metadata.MetadataModuleFeeds) {
            ContentValues cv = new ContentValues();
            cv.put("FeedId", feedId++);
            cv.put("ModuleId", mf.ModuleId);
            cv.put("Guid", mf.Guid);
            cv.put("Link", mf.Link);
            cv.put("Title", mf.Title);
            db.insertOrThrow("Feed", null, cv);
        }
    }

    // ---- modules and feeds ----

    // Active modules only.
    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        // getWritableDatabase serves reads too. The first call opens the database and runs
        // onCreate or onUpgrade when needed.
        try (Cursor c = getWritableDatabase().rawQuery(
                "SELECT * FROM Module WHERE IsActive = 1 ORDER BY ModuleId", null)) {
            while (c.moveToNext())
                modules.add(readModule(c));
        }
        return modules;
    }

    // Any module, active or not; null when missing.
    public Module getModule(Long id) {
        if (id == null)
            return null;
        // Ids are bound as text, and the INTEGER column's affinity converts them, so '5' matches
        // ModuleId 5.
        try (Cursor c = getWritableDatabase().rawQuery(
                "SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? readModule(c) : null;
        }
    }

    public void setModuleActive(Long moduleId, boolean active) {
        ContentValues cv = new ContentValues();
        cv.put("IsActive", active ? 1 : 0);
        // Deactivating hides the module's items from lists and counts at once. Its rows stay until
        // cleanUp removes them.
        getWritableDatabase().update("Module", cv, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues cv = new ContentValues();
        cv.put("Layout", layout);
        getWritableDatabase().update("Module", cv, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Every feed, whatever the state of its module.
     */
    public List<Feed> getFeeds() {
        return readFeeds("SELECT * FROM Feed ORDER BY FeedId", null);
    }

    // Feeds of the module when it is active.
    public List<Feed> getModuleFeeds(Long moduleId) {
        // Gives an empty list when the module is missing or inactive.
        return readFeeds("SELECT * FROM Feed WHERE ModuleId = ? AND ModuleId IN (" + ACTIVE_MODULES + ") ORDER BY FeedId",
                new String[]{String.valueOf(moduleId)});
    }

    // Feeds of all active modules (for sync).
    public List<Feed> getActiveFeeds() {
        return readFeeds("SELECT * FROM Feed WHERE ModuleId IN (" + ACTIVE_MODULES + ") ORDER BY FeedId", null);
    }

    // Removes items and feeds whose module is not active (preview items included).
    public void cleanUp() {
        SQLiteDatabase db = getWritableDatabase();
        // Both deletes commit together or not at all.
        db.beginTransaction();
        try {
            // The IS NULL tests are needed because NOT IN is never true for a NULL value, so such
            // rows would survive otherwise.
            db.execSQL("DELETE FROM FeedItem WHERE FeedId IS NULL OR FeedId NOT IN (" + ACTIVE_FEEDS + ")");
            db.execSQL("DELETE FROM Feed WHERE ModuleId IS NULL OR ModuleId NOT IN (" + ACTIVE_MODULES + ")");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- item lists ----

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // With a null where, only the shared filters apply.
        return listFeedItems(null, null, limit, offset);
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(moduleId));
        // The module itself is not checked here, but the active-feed filter in listFeedItems still
        // drops inactive modules.
        return listFeedItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args, limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData feedGroup, long limit, long offset) {
        if (feedGroup == null)
            return new ArrayList<>();
        // Null ids in the group are dropped. A group with none left returns an empty list without
        // querying.
        List<String> args = idArgs(feedGroup.feedIds);
        if (args.isEmpty())
            return new ArrayList<>();
        return listFeedItems("FeedId IN (" + placeholders(args.size()) + ")", args, limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // Bound as a LIKE pattern, so 'mars' becomes '%mars%' and matches without regard to ASCII
        // case. A % or _ typed in the term still acts as a wildcard. A null term gives '%%', which
        // matches any item with a non-null title or description.
        String pattern = "%" + (term == null ? "" : term) + "%";
        List<String> args = new ArrayList<>();
        args.add(pattern);
        args.add(pattern);
        // listFeedItems wraps this OR in parentheses, so it stays inside the other filters.
        return listFeedItems("Title LIKE ? OR Description LIKE ?", args, limit, offset);
    }

    // The given WHERE text is used as-is; a non-null ids list restricts to those FeedItemIds (empty gives nothing).
    public List<FeedItem> queryFeedItems(String where, List<Long> ids, long limit, long offset) {
        // The parentheses make any OR inside where bind before the id clause is ANDed on.
        String clause = (where == null || where.trim().isEmpty()) ? null : "(" + where + ")";
        List<String> args = null;
        if (ids != null) {
            args = idArgs(ids);
            // An empty or all-null ids list returns nothing instead of lifting the restriction.
            if (args.isEmpty())
                return new ArrayList<>();
            String idClause = "FeedItemId IN (" + placeholders(args.size()) + ")";
            clause = clause == null ? idClause : clause + " AND " + idClause;
        }
        return listFeedItems(clause, args, limit, offset);
    }

    // Fresh copies of the non-null items, by id, whatever their state.
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<FeedItem> result = new ArrayList<>();
        if (items == null)
            return result;
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Items without an id are skipped. The result may follow database order instead of
            // input order, and it lacks ids that are no longer in the table.
            if (item != null && item.getFeedItemId() != null)
                ids.add(String.valueOf(item.getFeedItemId()));
        }
        // Chunks stay under SQLite's bound-argument limit.
        for (int i = 0; i < ids.size(); i += 500) {
            // For example, 1,200 ids run as queries of 500, 500 and 200.
            List<String> chunk = ids.subList(i, Math.min(i + 500, ids.size()));
            result.addAll(readFeedItems("SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(chunk.size()) + ")",
                    chunk.toArray(new String[0])));
        }
        return result;
    }

    public int getUnreadCount() {
        // Uses the same deleted and active-feed filters as the lists, but ignores the hide-read
        // setting.
        try (Cursor c = getWritableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 "
                + "AND FeedId IN (" + ACTIVE_FEEDS + ")", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // ---- item changes ----

    // The row id of the feed's item with this link, or null.
    public Long findFeedItemId(Long feedId, String link) {
        List<String> args = new ArrayList<>();
        String sql = "SELECT FeedItemId FROM FeedItem WHERE ";
        // A null value needs IS NULL because '= ?' never matches a NULL column. A null feedId with
        // link 'x' gives FeedId IS NULL AND Link = ? with one argument.
        if (feedId == null) {
            sql += "FeedId IS NULL";
        } else {
            sql += "FeedId = ?";
            args.add(String.valueOf(feedId));
        }
        if (link == null) {
            sql += " AND Link IS NULL";
        } else {
            sql += " AND Link = ?";
            args.add(link);
        }
        // When rows repeat, the first one found is returned.
        try (Cursor c = getWritableDatabase().rawQuery(sql + " LIMIT 1", args.toArray(new String[0]))) {
            return c.moveToFirst() ? c.getLong(0) : null;
        }
    }

    // Inserts a new row (the item's own id is ignored) and sets the new id on the item.
    public long insertFeedItem(FeedItem item) {
        ContentValues cv = new ContentValues();
        // An item without a Feed is stored with a NULL FeedId. That keeps it out of every list and
        // lets cleanUp delete it.
        cv.put("FeedId", item.getFeed() != null ? item.getFeed().getFeedId() : null);
        cv.put("Title", item.getTitle());
        cv.put("Link", item.getLink());
        cv.put("Description", item.getDescription());
        cv.put("PubDate", item.getPubDate() != null ? Long.valueOf(item.getPubDate().getTime()) : null);
        cv.put("EnclosureLink", item.getEnclosureLink());
        cv.put("EnclosureType", item.getEnclosureType());
        cv.put("EnclosureDuration", item.getEnclosureDuration());
        cv.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        cv.put("IsRead", item.getIsRead() ? 1 : 0);
        cv.put("IsStar", item.getIsStar() ? 1 : 0);
        cv.put("IsDeleted", item.getIsDeleted() ? 1 : 0);
        // On failure insert returns -1 instead of throwing, and the item's id is left as it was.
        long id = getWritableDatabase().insert("FeedItem", null, cv);
        if (id != -1)
            item.setFeedItemId(id);
        return id;
    }

    public void setItemRead(FeedItem item, boolean read) {
        if (item == null || item.getFeedItemId() == null)
            return;
        item.setIsRead(read);
        updateItem(item.getFeedItemId(), "IsRead", read ? 1 : 0);
    }

    /**
     * Unlike setItemRead, this changes only the row, and a FeedItem in memory keeps its old star
     * flag.
     */
    public void setItemStar(long feedItemId, boolean star) {
        updateItem(feedItemId, "IsStar", star ? 1 : 0);
    }

    public void setEnclosurePosition(long feedItemId, int position) {
        // Stored as given; readFeedItem reads it back as an Integer.
        updateItem(feedItemId, "EnclosureCurrentPosition", position);
    }

    public void setItemDeleted(FeedItem item, boolean deleted) {
        if (item == null || item.getFeedItemId() == null)
            return;
        item.setIsDeleted(deleted);
        updateItem(item.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
    }

    // Returns how many rows changed; null slots are skipped.
    public int setItemsDeleted(List<FeedItem> items, boolean deleted) {
        return updateItems(items, "IsDeleted", deleted ? 1 : 0);
    }

    public void markItemsRead(List<FeedItem> items) {
        updateItems(items, "IsRead", 1);
    }

    // A FeedGroup module's feeds are those its JsonData names.
    public void markModuleRead(Long moduleId) {
        // getModule ignores IsActive, so an inactive module's items are marked too.
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            // Only the JSON's feedIds field is used. Malformed JSON makes Gson throw.
            FeedGroupData group = module.getJsonData() == null ? null
                    : new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            List<String> args = idArgs(group == null ? null : group.feedIds);
            if (args.isEmpty())
                return;
            // IsRead = 0 limits the update to rows that actually change, and the ids go in as bind
            // arguments.
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0 AND FeedId IN ("
                    + placeholders(args.size()) + ")", args.toArray());
        } else {
            // Any other type, a null type included, marks the items of the module's own feeds.
            getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE IsRead = 0 AND FeedId IN "
                    + "(SELECT FeedId FROM Feed WHERE ModuleId = ?)", new Object[]{moduleId});
        }
    }

    public void markQueryRead(String where) {
        // No deleted or active-feed filter is added, so only the given condition decides which
        // rows change.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + where);
    }

    // ---- private helpers ----

    // Shared list query: not deleted, active modules' feeds, hide-read and sort settings, paged.
    private List<FeedItem> listFeedItems(String where, List<String> whereArgs, long limit, long offset) {
        // The fixed filters come first and the caller's where is ANDed in parentheses. The bound
        // arguments are whereArgs, then limit, then offset, in that order.
        StringBuilder sql = new StringBuilder("SELECT * FROM FeedItem WHERE IsDeleted = 0 AND FeedId IN (")
                .append(ACTIVE_FEEDS).append(")");
        // settings may be null while the app is still starting. In that case read items show and
        // the order is newest first.
        if (app.settings != null && app.settings.isHideRead())
            sql.append(" AND IsRead = 0");
        if (where != null)
            sql.append(" AND (").append(where).append(")");
        // FeedItemId breaks ties between equal PubDates, so paging stays stable across pages.
        // SQLite sorts NULL PubDates first when ascending and last when descending.
        if (app.settings != null && app.settings.getSortOrder() == 1)
            sql.append(" ORDER BY PubDate ASC, FeedItemId ASC");
        else
            sql.append(" ORDER BY PubDate DESC, FeedItemId DESC");
        // Bound as text. For example, limit 20 with offset 40 gives the third page of 20.
        sql.append(" LIMIT ? OFFSET ?");
        List<String> args = new ArrayList<>();
        if (whereArgs != null)
            args.addAll(whereArgs);
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return readFeedItems(sql.toString(), args.toArray(new String[0]));
    }

    private void updateItem(long feedItemId, String column, int value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        getWritableDatabase().update("FeedItem", cv, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /**
     * All updates share one transaction, so they commit together. count adds up the changed rows,
     * and an id no longer in the table adds 0.
     */
    private int updateItems(List<FeedItem> items, String column, int value) {
        if (items == null)
            return 0;
        int count = 0;
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item == null || item.getFeedItemId() == null)
                    continue;
                count += db.update("FeedItem", cv, "FeedItemId = ?", new String[]{String.valueOf(item.getFeedItemId())});
                // Only IsRead and IsDeleted are mirrored on the objects.
                if ("IsRead".equals(column))
                    item.setIsRead(value != 0);
                else if ("IsDeleted".equals(column))
                    item.setIsDeleted(value != 0);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Drops null ids and turns the rest into strings for binding. A null list gives an empty one.
     */
    private static List<String> idArgs(List<Long> ids) {
        List<String> args = new ArrayList<>();
        if (ids != null) {
            for (Long id : ids) {
                if (id != null)
                    args.add(String.valueOf(id));
            }
        }
        return args;
    }

    /**
     * For example, 3 gives ?,?,? and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    private List<FeedItem> readFeedItems(String sql, String[] args) {
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getWritableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext())
                items.add(readFeedItem(c));
        }
        return items;
    }

    private List<Feed> readFeeds(String sql, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getWritableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext())
                feeds.add(readFeed(c));
        }
        return feeds;
    }

    /**
     * A null IsActive reads as inactive.
     */
    private static Module readModule(Cursor c) {
        Module m = new Module();
        m.setModuleId(getLong(c, "ModuleId"));
        m.setGuid(getString(c, "Guid"));
        m.setType(getString(c, "Type"));
        m.setName(getString(c, "Name"));
        m.setLayout(getString(c, "Layout"));
        m.setJsonData(getString(c, "JsonData"));
        Integer active = getInt(c, "IsActive");
        m.setIsActive(active != null && active != 0);
        return m;
    }

    private static Feed readFeed(Cursor c) {
        Feed f = new Feed();
        f.setFeedId(getLong(c, "FeedId"));
        f.setModuleId(getLong(c, "ModuleId"));
        f.setGuid(getString(c, "Guid"));
        f.setLink(getString(c, "Link"));
        f.setTitle(getString(c, "Title"));
        f.setImageLink(getString(c, "ImageLink"));
        return f;
    }

    private FeedItem readFeedItem(Cursor c) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(getLong(c, "FeedItemId"));
        // When the feed is cached, items of that feed share one Feed object.
        item.setFeed(feedFor(getLong(c, "FeedId")));
        item.setTitle(getString(c, "Title"));
        item.setLink(getString(c, "Link"));
        item.setDescription(getString(c, "Description"));
        Long pubDate = getLong(c, "PubDate");
        // PubDate is held in epoch milliseconds, as insertFeedItem writes it.
        item.setPubDate(pubDate != null ? new Date(pubDate) : null);
        item.setEnclosureLink(getString(c, "EnclosureLink"));
        item.setEnclosureType(getString(c, "EnclosureType"));
        item.setEnclosureDuration(getInt(c, "EnclosureDuration"));
        item.setEnclosureCurrentPosition(getInt(c, "EnclosureCurrentPosition"));
        Integer read = getInt(c, "IsRead");
        Integer star = getInt(c, "IsStar");
        Integer deleted = getInt(c, "IsDeleted");
        item.setIsRead(read != null && read != 0);
        item.setIsStar(star != null && star != 0);
        item.setIsDeleted(deleted != null && deleted != 0);
        return item;
    }

    // The cached Feed when there is one, else a bare Feed holding only the id.
    private Feed feedFor(Long feedId) {
        // A missing cache, or a missing map inside it, falls through to a bare Feed, so items can
        // still load before the cache is filled.
        if (feedId != null && app.feedCache != null && app.feedCache.feedsById != null) {
            Feed cached = app.feedCache.feedsById.get(feedId);
            if (cached != null)
                return cached;
        }
        Feed feed = new Feed();
        feed.setFeedId(feedId);
        return feed;
    }

    private static String getString(Cursor c, String column) {
        // getColumnIndexOrThrow throws on a missing column. isNull returns SQL NULL as Java null
        // instead of 0 or an empty string.
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getString(i);
    }

    private static Long getLong(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getLong(i);
    }

    private static Integer getInt(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getInt(i);
    }
}
