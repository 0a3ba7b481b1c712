/*
 * An immutable record of a track's title, description, path and type. The player screen lists
 * title and description and keys cache lookups and downloads by path.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

/**
 * One track of a playlist. Its path is the URL the track is downloaded from.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String path;
    public final String type;

    public AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}
