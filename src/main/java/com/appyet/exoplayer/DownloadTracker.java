/*
 * Keeps a map from media URI to the ExoPlayer download record, so list rows can look up a download
 * by URL. The constructor installs a manager listener and then loads the stored downloads from the
 * index. Every map read and write holds the tracker's own lock, and getDownloads hands out a copy,
 * so callers never iterate the live map.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import app.common.Logger;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

// The manager's downloads by media URI, loaded from its index and kept current by its listener.
public class DownloadTracker {
    private final DownloadManager downloadManager;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // After construction the listener keeps the map in step: a change stores the new record
        // under its URI, and a removal drops that URI.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                put(download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                // Removal touches the map directly, so it takes the same lock that put uses.
                synchronized (DownloadTracker.this) {
                    downloads.remove(download.request.uri);
                }
            }
        });
        // try-with-resources closes the cursor even when reading fails. A failure is only logged,
        // and the map keeps whatever was read before it.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext())
                put(cursor.getDownload());
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private synchronized void put(Download download) {
        // Keyed by the request URI, so a later record for the same URI replaces the earlier one.
        downloads.put(download.request.uri, download);
    }

    // The current downloads carry live progress, so they replace the stored snapshots first.
    public synchronized Download getDownload(String url) {
        if (url == null)
            return null;
        for (Download download : downloadManager.getCurrentDownloads())
            put(download);
        // Uri equality compares the string form, so a lookup only hits when url is exactly the
        // string the request was built from.
        return downloads.get(Uri.parse(url));
    }

    public synchronized Map<Uri, Download> getDownloads() {
        // A copy, so callers can iterate it without the lock while the listener keeps changing the
        // map.
        return new HashMap<>(downloads);
    }

    // Progressive media needs no track selection, so fm, ext and rf are unused.
    public void download(FragmentManager fm, String id, String title, String url, String ext, RenderersFactory rf) {
        // The id becomes the download's id, and the title travels as UTF-8 bytes in the request
        // data; a null title is stored as zero bytes.
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url))
                .setData(Util.getUtf8Bytes(title != null ? title : ""))
                .build();
        downloadManager.addDownload(request);
    }
}
