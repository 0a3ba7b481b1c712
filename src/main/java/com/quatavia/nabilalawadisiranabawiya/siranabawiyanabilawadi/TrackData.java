/*
 * Immutable result TrackLoader hands its listener: the playlist item plus the path the audio cache
 * gives for it.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

/**
 * A track ready to play: the playlist item and its file in the audio cache.
 */
public class TrackData {
    public final AudioItem item;
    public final String filePath;

    public TrackData(AudioItem item, String filePath) {
        this.item = item;
        this.filePath = filePath;
    }
}
