package com.mivorio.dev442089.app499692;

/**
 * STAND-IN: the cache settings have no settings screen in this app, so they are fixed defaults:
 * caching on, queued (prefetch) downloads off.
 */
final class CachePreferences {
    /**
     * Fixed values: isCachingEnabled() always returns true and isQueuedDownloadEnabled() always
     * false.
     */
    private static final boolean CACHING_ENABLED = true;
    private static final boolean QUEUED_DOWNLOAD_ENABLED = false;

    private CachePreferences() {
    }

    static boolean isCachingEnabled() {
        return CACHING_ENABLED;
    }

    static boolean isQueuedDownloadEnabled() {
        return QUEUED_DOWNLOAD_ENABLED;
    }
}
