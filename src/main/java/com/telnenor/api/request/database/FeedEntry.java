/*
 * Names the cache table and its expiry, key and value columns.
 */
package com.telnenor.api.request.database;

import android.provider.BaseColumns;

public interface FeedEntry extends BaseColumns {
    String CACHE_TABLE = "cache";
    String TIME = "_time";
    String KEY = "_key";
    String VALUE = "_value";
}
