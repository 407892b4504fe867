package com.lanrovo.adham.nabelsi;

/**
 * One entry of the audio cache: the local file of a source, its download status and progress,
 * and whether the file is kept (pinned).
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /** Local file path; empty when there is none. */
    public String path = "";

    public CacheStatus status = CacheStatus.READY;

    /** Download progress in percent. */
    public int progress;

    public boolean pinned;

    /** A blank item: no path, READY, no progress, not pinned. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
