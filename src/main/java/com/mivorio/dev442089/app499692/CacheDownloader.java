package com.mivorio.dev442089.app499692;

/** Marks the service that downloads tracks into the cache (AudioCacheService). */
public interface CacheDownloader {
}
