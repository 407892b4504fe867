package com.lanrovo.adham.nabelsi;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds the source to play for a track URL: its cached file when the cache map registered under
 * cacheFileName holds it and the file exists, else the URL itself once a GET to it answers 2xx
 * with an audio content type. The work runs on AsyncTask's thread pool; the listener is answered
 * on the main thread.
 */
class TrackLoader {
    interface Listener {
        void onTrackLoaded(LoadedTrack track);

        /**
         * statusCode is -1 when the connection fails, -3 when a 2xx answer is not audio, and the
         * HTTP status for any other answer.
         */
        void onLoadFailed(String url, int statusCode);
    }

    private final String cacheFileName;

    TrackLoader(String cacheFileName) {
        this.cacheFileName = cacheFileName;
    }

    /**
     * The path of url's cached file, or null when the cache map does not hold it as cached or
     * the file is gone.
     */
    String getCachedPath(String url) {
        AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
        if (map != null && map.isCached(url)) {
            String path = map.getPath(url);
            if (new File(path).exists())
                return path;
        }
        return null;
    }

    void load(String url, Listener listener) {
        new Request(url, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A named class, as a lambda cannot extend AsyncTask. The result is null on failure, with
     * the code in status.
     */
    private class Request extends AsyncTask<Void, Void, LoadedTrack> {
        private final String url;
        private final Listener listener;
        private int status;

        Request(String url, Listener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        protected LoadedTrack doInBackground(Void... params) {
            String path = getCachedPath(url);
            if (path != null)
                return new LoadedTrack(path);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    status = connection.getResponseCode();
                    String type = connection.getContentType();
                    if (status / 100 != 2)
                        return null;
                    if (type != null && type.startsWith("audio/"))
                        return new LoadedTrack(url);
                    status = -3;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                status = -1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(LoadedTrack track) {
            if (track != null)
                listener.onTrackLoaded(track);
            else
                listener.onLoadFailed(url, status);
        }
    }
}
