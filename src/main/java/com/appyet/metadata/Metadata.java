package com.appyet.metadata;

import android.content.Context;

import app.common.Logger;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    // Reads assets/metadata.json; missing parts come back empty, never null.
    public static Metadata load(Context context) {
        Metadata metadata = null;
        try (InputStream in = context.getAssets().open("metadata.json");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            Logger.error(ex);
        }
        if (metadata == null)
            metadata = new Metadata();
        if (metadata.MetadataSetting == null)
            metadata.MetadataSetting = new MetadataSetting();
        if (metadata.MetadataModules == null)
            metadata.MetadataModules = new ArrayList<>();
        if (metadata.MetadataModuleFeeds == null)
            metadata.MetadataModuleFeeds = new ArrayList<>();
        if (metadata.MetadataModuleFeedSqls == null)
            metadata.MetadataModuleFeedSqls = new ArrayList<>();
        return metadata;
    }
}
