/*
 * Single-method callback that delivers a file's tags once they are read.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

/**
 * Receives the tags read from a track's file; null when there are none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
