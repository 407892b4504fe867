package com.lanrovo.adham.nabelsi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its attributes and its tracks. PlaylistFile reads and writes one in a private file;
 * PlaylistExpander builds a new one with tracks appended.
 */
public class Playlist {
    final String id;
    final String title;
    final String subtitle;
    final String description;
    final String artwork;
    final List<AudioItem> tracks;

    Playlist(String id, String title, String subtitle, String description, String artwork,
             List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.artwork = artwork;
        this.tracks = tracks;
    }

    /**
     * Takes the values the file loaded.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.id, file.title, file.subtitle, file.description, file.artwork, file.tracks);
    }

    /**
     * Loads or writes a playlist. Format: saved time (long), id, title, subtitle, description,
     * artwork (UTF, null written as ""), track count (int), then per track source, title,
     * description and type (UTF).
     */
    static class PlaylistFile {
        enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile FileState state = FileState.PENDING;
        long savedTimeMillis;
        String id;
        String title;
        String subtitle;
        String description;
        String artwork;
        List<AudioItem> tracks;

        /** For loading. */
        PlaylistFile() {
        }

        /** For saving the given playlist. */
        PlaylistFile(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            subtitle = playlist.subtitle;
            description = playlist.description;
            artwork = playlist.artwork;
            tracks = playlist.tracks;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the app's private file; FileNotFoundException when it is missing. Stops between
         * tracks once cancelled, leaving the state CANCELLED.
         */
        void load(Context context, String fileName) throws IOException {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(fileName)));
            state = FileState.RUNNING;
            try {
                savedTimeMillis = dis.readLong();
                id = dis.readUTF();
                title = dis.readUTF();
                subtitle = dis.readUTF();
                description = dis.readUTF();
                artwork = dis.readUTF();
                int count = dis.readInt();
                tracks = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    tracks.add(new AudioItem(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF()));
                }
            } finally {
                dis.close();
            }
            state = FileState.DONE;
        }

        /**
         * Writes the playlist with the current time as its saved time. Stops between tracks once
         * cancelled.
         */
        void write(DataOutputStream dos) throws IOException {
            savedTimeMillis = System.currentTimeMillis();
            dos.writeLong(savedTimeMillis);
            writeString(dos, id);
            writeString(dos, title);
            writeString(dos, subtitle);
            writeString(dos, description);
            writeString(dos, artwork);
            dos.writeInt(tracks.size());
            for (AudioItem track : tracks) {
                if (state == FileState.CANCELLED) {
                    return;
                }
                writeString(dos, track.source);
                writeString(dos, track.title);
                writeString(dos, track.description);
                writeString(dos, track.type);
            }
        }

        static private void writeString(DataOutputStream dos, String value) throws IOException {
            dos.writeUTF(value != null ? value : "");
        }
    }

    /**
     * Builds a new playlist from a copy of the given tracks with more tracks appended.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        final String id;
        final List<AudioItem> tracks;
        String title;
        String subtitle;
        String description;
        String artwork;

        PlaylistExpander(String id, List<AudioItem> tracks) {
            this.id = id;
            this.tracks = new ArrayList<>(tracks);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Appends one track per file not in the list yet; the four arrays share their index.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (state == ExpanderState.CANCELLED) {
                    break;
                }
                if (!contains(files[i])) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
            }
            return this;
        }

        /**
         * The new playlist, or null once cancelled.
         */
        Playlist build() {
            if (state == ExpanderState.CANCELLED) {
                return null;
            }
            state = ExpanderState.DONE;
            return new Playlist(id, title, subtitle, description, artwork, tracks);
        }

        private boolean contains(String source) {
            for (AudioItem track : tracks) {
                if (track.source.equals(source)) {
                    return true;
                }
            }
            return false;
        }
    }
}
