/*
 * Stands in for the device's download manager in Robolectric tests. query builds a fresh cursor of
 * every stored request with the seven columns the app reads, narrowed by the query's id and status
 * filter. setStatusUntilPolled changes a request's status, then blocks until the shared polls
 * counter, which each id query bumps, shows that the app's poller has queried again.
 */
package com.eltator.mobile.wzcq;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's download service as the app queries it: a row for each download with its id, URI,
 * title, local URI, status and sizes, filtered by id and by status as a device filters them.
 * Robolectric's own cursor answers only some of these columns.
 */
@Implements(DownloadManager.class)
public class DownloadService extends ShadowDownloadManager {
    /** Queries by id, as the app's poller makes them. */
    static volatile int polls;

    /** Gives the download a status until the app's poller has seen it in a whole query. */
    static void setStatusUntilPolled(DownloadManager.Request request, int status) throws InterruptedException {
        // Waiting for two more polls, not one, makes sure some query began after the status
        // change. The loop gives up without failing after 2000 sleeps of 5 ms, about ten seconds.
        int start = polls;
        Shadow.<ShadowRequest>extract(request).setStatus(status);
        for (int i = 0; i < 2000 && polls < start + 2; i++) {
            Thread.sleep(5);
        }
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = Shadow.<ShadowQuery>extract(query).getIds();
        // Read by reflection because the query keeps it private; null means no status filter was
        // set.
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        if (ids != null) {
            polls++;
        }
        MatrixCursor rows = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        // Only ids 0 to 99 are scanned, so a request stored under a higher id never appears; only
        // the query's first id is compared.
        for (long id = 0; id < 100; id++) {
            DownloadManager.Request request = getRequest(id);
            if (request == null || (ids != null && ids[0] != id)) {
                continue;
            }
            ShadowRequest download = Shadow.extract(request);
            // Status values are single bits, so the filter is a mask: with SUCCESSFUL|FAILED (8|16
            // = 24), a RUNNING (2) download gives 24 & 2 = 0 and is left out.
            if (statusFlags != null && (statusFlags & download.getStatus()) == 0) {
                continue;
            }
            rows.addRow(new Object[]{id, download.getUri().toString(), download.getTitle(),
                    String.valueOf(download.getDestination()), download.getStatus(), download.getTotalSize(), download.getBytesSoFar()});
        }
        return rows;
    }
}
