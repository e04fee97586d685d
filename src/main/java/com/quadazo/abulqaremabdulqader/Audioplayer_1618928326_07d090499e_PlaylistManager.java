/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Each phase is written through setStatus into
 * private SharedPreferences, so the static helpers at the end can report progress to other
 * components. A CANCEL intent is caught in onStartCommand on the main thread, because the worker
 * handles its queue one job at a time. EXPAND and SAVE act on the static currentPlaylist, so a
 * successful LOAD or a setCurrentPlaylist call must come first.
 */
package com.quadazo.abulqaremabdulqader;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1618928326_07d090499e_PlaylistManager extends IntentService {
    private static final String CLASSNAME = "com.example.audioapp.Audioplayer_1618928326_07d090499e.PlaylistManager";
    /**
     * This works even though it calls a method during static initialisation, because CLASSNAME is
     * a compile-time constant and is already set.
     */
    private static final String KEY_PREFIX = getKeyPrefix();
    private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It applies only when a LOAD
     * intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    public static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String INTENT_ACTION_LOAD = KEY_PREFIX + "action.LOAD";
    private static final String INTENT_ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
    private static final String INTENT_ACTION_SAVE = KEY_PREFIX + "action.SAVE";
    private static final String INTENT_ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

    public static final String INTENT_BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String INTENT_BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing here clears it, so it stays set for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * setStatus copies every change to SharedPreferences, and broadcastError reports the value
     * current at the moment of the broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;

    static Intent newLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(INTENT_ACTION_LOAD, null, context, Audioplayer_1618928326_07d090499e_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any loaded data is
        // accepted however old it is.
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus persisted, and gives UNKNOWN when no status has been stored.
     * A stored string that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // default
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        String key = "STATUS";
        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(key)) {
            String nameString = sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(nameString);
        }
        return result;
    }

    public static String getKeyPrefix() {
        return CLASSNAME + ".";
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1618928326_07d090499e_PlaylistManager() {
        super(Audioplayer_1618928326_07d090499e_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is handled here rather than queued, so that it reaches a job that is still
        // running on the worker thread.
        if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        // The super call still queues the CANCEL intent, and onHandleIntent receives it later and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader whose status is SAVING is left to finish, so that a save in progress is not cut
     * short when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // cancel playlist loader and expander on destroy
        if (status != PlaylistStatus.SAVING && playlistLoader != null
            && (playlistLoader.state == Playlist.PlaylistLoader.State.LOADING
                || playlistLoader.state == Playlist.PlaylistLoader.State.SAVING)) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (playlistExpander != null
            && (playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING
                || playlistExpander.state == Playlist.PlaylistExpander.State.QUEUED)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // this is a convenient way to check (for example, from other classes and modules) what the status is
        putStatus("STATUS", status);
    }

    /**
     * commit() writes synchronously, so the new status is readable through readStatus as soon as
     * setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(CLASSNAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (INTENT_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // If the extra is absent, the 24-hour default is used. newLoadIntent always sets it to
            // 0.
            final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If loadPlaylist returns null because its loader is still active, it leaves the status
            // at LOADING; a FAILED loader ends it as ERROR_LOADING.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // the service may have been cancelled while the playlist was loading
            if (cancelled || (playlistLoader != null && playlistLoader.isActive())
                || (playlistExpander != null && playlistExpander.isActive())) {
                // This branch also covers a loader that is still active, so the NOT_LOADED
                // broadcast below goes out only after loadPlaylist has set a final status such as
                // STALE or NOT_FOUND.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                // do not store when playlist not loaded
                Intent broadcast = new Intent();
                broadcast.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells receivers why the load produced no playlist.
                broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
                broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
                return;
            }

            Intent broadcast = new Intent();
            broadcast.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // EXPAND and SAVE read this field later, so it is updated only when a load succeeds.
            currentPlaylist = playlist;
            broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
            broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.playlistId);
            localBroadcastManager.sendBroadcast(broadcast);

            return;
        }

        if (INTENT_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist; // the playlist to be expanded

            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = current.playlistId;
            // An absent resource extra gives 0. getStringArray rejects that ID with
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // A missing filename passes the empty-string test, so shouldStore can be true. In that
            // case savePlaylist ends with ERROR_SAVING.
            boolean shouldStore = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            // The cancel flag is checked before any resources are read or any expander is built.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.playlistId);
                return;
            } else {
                // generate
                Resources res = getResources();
                if (res != null) {
                    playlistExpander = new Playlist.PlaylistExpander(current.playlistId, current.name);
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    // from the current playlist get some information in order to re-purpose it
                    // with newly expanded param files
                    playlistExpander.dataFolder = current.dataFolder;
                    playlistExpander.descriptionsFolder = current.descriptionsFolder;
                    playlistExpander.titlesFolder = current.titlesFolder;
                    playlistExpander.trackTypesFolder = current.trackTypesFolder;

                    playlist = playlistExpander
                        .setResourceArrays(files, titles, descriptions, trackTypes)
                        .build();
                }
            }

            // If the expander is still active after build, its result is treated as cancelled and
            // is not published.
            if (playlistExpander != null && playlistExpander.isActive()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService learns of the new playlist before the broadcast is sent and before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                Intent broadcast = new Intent();
                broadcast.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.playlistId);
                localBroadcastManager.sendBroadcast(broadcast);

                if (shouldStore) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }

        if (INTENT_ACTION_SAVE.equals(action)) {
            // A null currentPlaylist or filename makes savePlaylist set ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        if (INTENT_ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
            return;
        }
    }

    /**
     * Setting the status to SAVING before the loader is stored keeps onDestroy from cancelling
     * this loader mid-save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Callers set the status first, because the broadcast carries the status name as it stands at
     * that moment.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(INTENT_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns null, and sets a status, for every outcome except a fresh load. That status is
     * FAILED→ERROR_LOADING, STALE, NOT_FOUND or ERROR_LOADING, while an active loader leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        try {
            // load playlist data
            long startTimestamp = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (playlistLoader.isActive() || playlistLoader.state == Playlist.PlaylistLoader.State.FAILED) {
                if (playlistLoader.state == Playlist.PlaylistLoader.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // compute how old the loaded data is in real time
            long diff = startTimestamp - playlistLoader.loadedAt;

            // if data is too old don't use it
            // if maxAgeMsecs <= 0, however, this check is ignored
            if (maxAgeMsecs > 0 && (diff < 0 || diff > maxAgeMsecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = new Playlist(playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status, so callers need only a context and no
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
