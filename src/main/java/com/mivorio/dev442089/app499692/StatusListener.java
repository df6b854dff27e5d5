package com.mivorio.dev442089.app499692;

/** Told of every status change of a cache entry. */
public interface StatusListener {
    /**
     * Called with the entry's key and the state it has just entered.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
