package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

/**
 * One track of the audio cache: whether its file is downloaded, its download state and progress,
 * and the path of its file.
 */
public class CacheItem {
    public enum CacheItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public boolean downloaded;
    public CacheItemState state = CacheItemState.READY;
    public int progress;
    public String path = "";

    /**
     * A new item that is in no map: not downloaded, READY, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
