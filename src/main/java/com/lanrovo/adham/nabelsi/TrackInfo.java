package com.lanrovo.adham.nabelsi;

/**
 * A track's tags; a field is null when the track has no such tag.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
