/*
 * Holds a playlist's id, its name, four folder names and four track arrays, together with two
 * helpers that produce playlists. PlaylistLoader reads the app's private JSON file for a playlist,
 * and the constructor then turns the loader's json into a Playlist; the loader also writes a
 * Playlist back with a savedAt time. PlaylistExpander builds a Playlist from arrays and folders it
 * is given. Each helper tracks its progress in a volatile state field that other threads can read
 * or set to cancel.
 */
package com.quadazo.abulqaremabdulqader;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A playlist: its id, name and folders, and the tracks that expansion gives it.
 */
public class Playlist {
    public String playlistId;
    public String name;
    public String dataFolder;
    public String descriptionsFolder;
    public String titlesFolder;
    public String trackTypesFolder;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Used by PlaylistExpander, which then fills in the fields directly.
     */
    Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The private json field can be read here because the loader is nested in this class. A
        // loader that has never loaded holds an empty object, so every field comes out null.
        JSONObject json = loader.json;
        playlistId = json.optString("playlistId", null);
        name = json.optString("name", null);
        dataFolder = json.optString("dataFolder", null);
        descriptionsFolder = json.optString("descriptionsFolder", null);
        titlesFolder = json.optString("titlesFolder", null);
        trackTypesFolder = json.optString("trackTypesFolder", null);
        files = strings(json.optJSONArray("files"));
        titles = strings(json.optJSONArray("titles"));
        descriptions = strings(json.optJSONArray("descriptions"));
        trackTypes = strings(json.optJSONArray("trackTypes"));
    }

    /**
     * Returns null for a missing array rather than an empty one, so readers must check for null.
     */
    private static String[] strings(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    /**
     * Loads a playlist from the app's file of a name, or saves one there with the time of saving.
     * Setting state to CANCELLED from another thread stops a load.
     */
    public static class PlaylistLoader {
        public enum State { READY, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile because another thread may set CANCELLED or poll isActive while load or save
         * runs.
         */
        public volatile State state = State.READY;
        /** When the loaded data was saved. */
        public long loadedAt;
        private Playlist playlist;
        /**
         * Starts empty, so the Playlist constructor works even on a loader that has not loaded;
         * only a successful load replaces it.
         */
        private JSONObject json = new JSONObject();

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isActive() {
            return state == State.LOADING || state == State.SAVING;
        }

        /**
         * Reads and parses the whole file before checking for cancellation. A missing savedAt
         * throws, and the finally block then leaves the state FAILED. A missing file fails in
         * openFileInput, and that exception propagates as is.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                JSONObject read = new JSONObject(AudioCacheMap.readText(in));
                // A cancelled load returns with json and loadedAt untouched and the state still
                // CANCELLED.
                if (state == State.CANCELLED) {
                    return;
                }
                loadedAt = read.getLong("savedAt");
                json = read;
                state = State.LOADED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any exit that leaves the state at LOADING, which means an exception, becomes
                // FAILED; LOADED and CANCELLED are left alone.
                if (state == State.LOADING) {
                    state = State.FAILED;
                }
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time as savedAt,
         * which a later load reads back as loadedAt.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // JSONObject.put with a null value removes the key, so null fields and arrays are
                // left out of the file and read back as null.
                JSONObject json = new JSONObject()
                    .put("playlistId", playlist.playlistId)
                    .put("name", playlist.name)
                    .put("dataFolder", playlist.dataFolder)
                    .put("descriptionsFolder", playlist.descriptionsFolder)
                    .put("titlesFolder", playlist.titlesFolder)
                    .put("trackTypesFolder", playlist.trackTypesFolder)
                    .put("files", array(playlist.files))
                    .put("titles", array(playlist.titles))
                    .put("descriptions", array(playlist.descriptions))
                    .put("trackTypes", array(playlist.trackTypes))
                    .put("savedAt", System.currentTimeMillis());
                out.write(json.toString().getBytes("UTF-8"));
                state = State.SAVED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // An exception leaves the state at SAVING, and it is turned into FAILED here.
                if (state == State.SAVING) {
                    state = State.FAILED;
                }
            }
        }

        private static JSONArray array(String[] strings) {
            return strings == null ? null : new JSONArray(Arrays.asList(strings));
        }
    }

    /**
     * Builds a playlist of the given id and name, with the folders set on it and the tracks of
     * the four resource arrays.
     */
    public static class PlaylistExpander {
        public enum State { QUEUED, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by build.
         */
        public volatile State state = State.QUEUED;
        public String dataFolder;
        public String descriptionsFolder;
        public String titlesFolder;
        public String trackTypesFolder;
        private final String playlistId;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Stores the arrays themselves, not copies, and returns this so calls can be chained.
         */
        public PlaylistExpander setResourceArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isActive() {
            return state == State.QUEUED || state == State.RUNNING;
        }

        /**
         * The expanded playlist, or null once cancelled.
         */
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.dataFolder = dataFolder;
            playlist.descriptionsFolder = descriptionsFolder;
            playlist.titlesFolder = titlesFolder;
            playlist.trackTypesFolder = trackTypesFolder;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.FINISHED;
            return playlist;
        }
    }
}
