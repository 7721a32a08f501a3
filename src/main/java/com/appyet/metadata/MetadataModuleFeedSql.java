package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    // A WHERE clause on FeedItem, e.g. "IsStar = 1".
    public String Query;
}
