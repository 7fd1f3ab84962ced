package com.telnenor.api.request.database;

/**
 * To prevent someone from accidentally instantiating the contract class,
 * make the constructor private.
 */
public final class FeedReaderContract {
    /**
     * Holds no members; the cache columns are declared in FeedEntry.
     */
    private FeedReaderContract() {}

}
