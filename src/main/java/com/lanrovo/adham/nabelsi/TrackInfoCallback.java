package com.lanrovo.adham.nabelsi;

/**
 * Gets a track's tags on the main thread; info is null when the track has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
