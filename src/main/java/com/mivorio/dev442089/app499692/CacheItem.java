package com.mivorio.dev442089.app499692;

/** One entry of the download cache: a copy of what the cache index holds for a key. */
public final class CacheItem {

    /** Sent by name() in the cache's STATUS_CHANGE broadcast. */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * empty() always returns this one instance, so a change to its fields shows up for every key
     * the cache does not hold.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The file is in the cache. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** The cached file's name in the cache directory, "" when none. */
    public String fileName = "";
    /** The stored play position the pages keep with the item. */
    public int size;

    /** The shared entry for a key the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * A new item with the same four field values, so the caller can change it without touching the
     * cache's entry.
     */
    CacheItem copy() {
        final CacheItem copy = new CacheItem();
        copy.downloaded = downloaded;
        copy.state = state;
        copy.fileName = fileName;
        copy.size = size;
        return copy;
    }
}
