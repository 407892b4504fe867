package com.lanrovo.adham.nabelsi;

/**
 * What TrackLoader found to play for a track: the path of its cached file, or its URL.
 */
class LoadedTrack {
    final String source;

    LoadedTrack(String source) {
        this.source = source;
    }
}
