/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. onHandleIntent picks the work from the intent
 * action: loading and saving go through loadPlaylist and savePlaylist, and expansion builds a new
 * playlist from four string-array resources. Each step goes through setStatus, which keeps the
 * status in a field and also commits it to a private SharedPreferences file, so readStatus and the
 * three status predicates can check progress without the service instance. The current playlist
 * lives in a static field, and cancel requests are handled on the main thread in onStartCommand by
 * flagging the loader and expander the worker is using.
 */
package com.mivorio.dev413647.app1067517;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast39795_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and by static callers. broadcastLoaded and broadcastExpanded set it
     * just before sending, so a receiver that calls getLoadedPlaylist sees the new playlist.
     * ACTION_EXPAND and ACTION_SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each loadPlaylist and savePlaylist call; onStartCommand and onDestroy mark it
     * CANCELLED from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each expand request; the main thread may call cancel() on it while addTracks is
     * running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by an ACTION_CANCEL intent and never cleared, so later load or expand requests handled
     * by this instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Podcast39795_PlaylistManager() {
        super("Podcast39795_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that it is ready before onHandleIntent runs and sends results.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running: the loader is marked cancelled only when the status
        // is not SAVING, while an active expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request, instead of waiting behind it.
        if (intent != null) {
            if (Podcast39795_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still handed to super below, which queues it;
                // onHandleIntent does nothing for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These names are built by calling getActionPrefix, which returns a literal, so calling it
     * during static initialisation already yields the full prefix.
     */
    public static final String ACTION_LOAD = Podcast39795_PlaylistManager.getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = Podcast39795_PlaylistManager.getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = Podcast39795_PlaylistManager.getActionPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = Podcast39795_PlaylistManager.getActionPrefix() + "action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED = Podcast39795_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Podcast39795_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Podcast39795_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = Podcast39795_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = Podcast39795_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file in which persistStatus stores the status under the STATUS_DATA key.
     */
    public static final String PREFERENCES_FILE = "com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager";
    public static final String STATUS_DATA = "STATUS";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load: check the filename, load the file, then report cancellation, failure or
            // success, in that order of precedence.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                final String BLANK = "";

                Playlist playlist = null;

                // A missing or empty filename fails before any loader is created; when the
                // filename is null, the error broadcast carries no filename extra.
                if ((filename == null) || (BLANK.equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins even over a successful load, so a playlist loaded just
                    // before a cancel is never stored in loadedPlaylist. The expander checked here
                    // is the one left over from any earlier expand request on this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist is reported with whatever status loadPlaylist left, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                        // reported failure without throwing.
                        if (playlist == null) {
                            Intent broadcastIntent;

                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastLoaded(filename, playlist);
                        }

                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist the last load or expand left in the static
                // field; if there is none, the request fails with ERROR_EXPANDING.
                final Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept for the error broadcasts that follow expansion.
                    final String playlistToExpandId = playlistToExpand.id;

                    // All four array ids default to 0, which names no resource, so callers must
                    // supply each one for the getStringArray calls below to succeed.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save. A null filename does not,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this request started ends it here, without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks runs, so a cancel from the main
                            // thread can reach it while tracks are being added.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String filesRes[] = resources.getStringArray(filesResId);
                                final String titlesRes[] = resources.getStringArray(titlesResId);
                                final String descriptionsRes[] = resources.getStringArray(descriptionsResId);
                                final String trackTypesRes[] = resources.getStringArray(trackTypesResId);

                                // Copies metadata from the source playlist so the expanded
                                // playlist keeps the same description, image, author and info; the
                                // id and title were passed to the constructor.
                                expander.description = playlistToExpand.description;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.author = playlistToExpand.author;
                                expander.info = playlistToExpand.info;

                                expandedPlaylist = expander.addTracks(
                                        filesRes,
                                        titlesRes,
                                        descriptionsRes,
                                        trackTypesRes
                                ).build();
                            }

                        }
                    }

                    // A cancel during addTracks takes precedence over a built playlist, which is
                    // then discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        // Cancelled part way through
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, and then broadcastExpanded replaces
                        // loadedPlaylist with the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastExpanded(expandedPlaylist);

                        // The save reuses the same filename extra. It moves the status to SAVING
                        // and then to SAVED or ERROR_SAVING, and sends its own broadcast after the
                        // expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current static playlist; savePlaylist itself rejects a missing
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing and effect of cancel intent will be
                // picked up by onDestroy method
            }
        }
    }

    /**
     * Loads the named file through a new PlaylistLoader held in the loader field. It returns the
     * playlist only when the loader neither cancelled nor failed and the data is no older than
     * maxAge; otherwise it returns null and leaves the reason in status. Example: with maxAge
     * 86400000 and a timestamp 90000000 ms before now, age exceeds maxAge, so the status is STALE
     * and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long age;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed - nothing to return
                } else {
                    age = now - loader.timestamp;

                    // A negative age, meaning a timestamp in the future, also counts as stale; a
                    // maxAge of 0 or less skips both checks.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after getPlaylist returns; an IOException from it
                        // goes to the catch below as ERROR_LOADING.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // whether a cancel overrides it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first; a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader that wraps it. error starts as true, so a
     * null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING with an
     * error broadcast; success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if ((playlist != null) &&
                (filename != null) &&
                (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field; while the status is SAVING, onDestroy leaves
            // it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }

    }

    public static String getActionPrefix() {
        return "com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.";
    }

    /**
     * Stores the playlist in loadedPlaylist before sending, so receivers that call
     * getLoadedPlaylist get it; a null playlist sends nothing.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent;

        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }

    }

    /**
     * Same order as broadcastLoaded: the static field is updated first, and only the playlist id
     * goes in the broadcast.
     */
    private void broadcastExpanded(Playlist playlist) {
        Intent intent;

        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Each status change goes through here, so the field and the persisted copy match.
     * broadcastError reads the field, so setStatus must run before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        persistStatus(STATUS_DATA, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {

        final SharedPreferences sharedPref;

        sharedPref = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());

                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast; apply would write it later.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status and falls back to UNKNOWN when nothing has been written yet. A
     * stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextCarrier) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPref;

        sharedPref = contextCarrier.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        if ((sharedPref != null) && (sharedPref.contains(STATUS_DATA))) {
            status = PlaylistStatus.valueOf(
                    sharedPref.getString(STATUS_DATA, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These predicates read the persisted copy, so they work without a reference to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper contextCarrier) {
        return readStatus(contextCarrier) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextCarrier) {
        PlaylistStatus status = readStatus(contextCarrier);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextCarrier) {
        PlaylistStatus status = readStatus(contextCarrier);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load intent with maxAge 0, which turns off the staleness check, so a saved playlist
     * of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(Podcast39795_PlaylistManager.ACTION_LOAD,
                null, context, Podcast39795_PlaylistManager.class);
        intent.putExtra(Podcast39795_PlaylistManager.EXTRA_FILENAME, playlistName);
        intent.putExtra(Podcast39795_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra is the current field value, so callers set the failure status first; the
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

}
