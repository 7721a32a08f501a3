/*
 * Reads the bundled configuration once into public lists that other code scans directly, as
 * FeedCache does for queries.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

// The app's modules, feeds, queries and settings, shipped as assets/metadata.json.
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            // Gson fills fields by exact name, so JSON keys must match these capitalized names,
            // and missing keys leave the fields null.
            return new Gson().fromJson(reader, Metadata.class);
        } catch (IOException ex) {
            // The caller gets an unchecked exception instead of a checked one to handle.
            throw new IllegalStateException(ex);
        }
    }
}
