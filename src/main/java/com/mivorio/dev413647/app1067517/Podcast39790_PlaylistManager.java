/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. Load reads a
 * saved playlist file through Playlist.PlaylistLoader and checks its age. Expand builds a new
 * playlist from the static current playlist plus four string-array resources. Save writes the
 * current playlist to a file. Cancel is handled at once in onStartCommand on the calling thread,
 * which is why the shared loader, expander and flag fields are volatile. Every state change goes
 * through setStatus, which also persists it in SharedPreferences for the static status queries.
 * Each outcome is reported as a local broadcast.
 */
package com.mivorio.dev413647.app1067517;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39790_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every service instance and by callers of the static accessors. It
     * is replaced on a successful load or expansion and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * The status is kept in its own preferences file under PREFS_STATUS as the enum constant's
     * name, so it outlives this service instance.
     */
    private static final String PREFS_NAME                 = "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager";
    private static final String PREFS_STATUS               = "STATUS";

    /**
     * The action and broadcast strings all start with the prefix returned by getActionPrefix; the
     * extra keys use a different prefix.
     */
    private static final String ACTION_PLAYLIST_MANAGER_CANCEL    = "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_MANAGER_LOAD      = "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_MANAGER_EXPAND    = "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_MANAGER_SAVE      = "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.action.SAVE";

    private static final String EXTRA_PLAYLIST_MANAGER_FILENAME                   = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS                     = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID               = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID              = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID        = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID         = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING       = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS          = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID                = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_MANAGER_EXPANDED               = "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_MANAGER_LOADED                 = "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_MANAGER_NOT_LOADED             = "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_MANAGER_SAVED                  = "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR                  = "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.ERROR";

    /**
     * Set only by a cancel intent and never reset, so once set it stays true for the life of this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both loading and saving, because savePlaylist replaces it with a loader
     * that wraps the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Podcast39790_PlaylistManager()
    {
        // The name passed to super is used for the worker thread that runs onHandleIntent.
        super("Podcast39790_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save that is in progress is left alone; only a load still pending or running is
        // stopped, by writing CANCELLED straight into the loader's state.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            // Ensure that the loading is cancelled
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            // Expansion running - stop it
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This check runs on the thread that starts the service, before super queues the intent,
        // so the flags can change while onHandleIntent is still busy with an earlier intent.
        if ((intent != null) &&
            ACTION_PLAYLIST_MANAGER_CANCEL.equals(intent.getAction()))
        {
            // Stop the service immediately
            cancelled = true;
            if (playlistLoader != null)
            {
                // Set to cancelled mode
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                // Cancel the expansion
                playlistExpander.cancel();
            }
            // stopSelf without a start id asks the service to stop no matter which start requests
            // are still queued.
            stopSelf();
        }

        // The cancel intent is still handed to super and queued, but onHandleIntent has no branch
        // for that action, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist expandedPlaylist;
        String playlistId;

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_PLAYLIST_MANAGER_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                // With no extra, the maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
                // createLoadIntent always passes 0, which turns the age check off.
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null filename is passed on as-is; broadcastError then simply leaves out the
                // filename extra.
                if ((fileName == null) || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation takes priority over a successful load. AudioService has already
                    // been given the playlist inside loadPlaylist, but no LOADED broadcast is sent
                    // and currentPlaylist stays unchanged.
                    if (cancelled ||
                        ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        broadcastLoaded(fileName, loadedPlaylist);
                    }
                    else
                    {
                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        // It stays LOADING when the loader reported failure without an exception.
                        broadcastNotLoaded(fileName);
                    }
                }
            }
            else if (ACTION_PLAYLIST_MANAGER_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The current playlist is copied into a local once, so a later change to the
                // static field does not affect this expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    playlistId = playlist.id;
                    // Each resource id falls back to 0 when its extra is missing and is passed
                    // unchecked to getStringArray.
                    int arrayFilesResId = intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
                    int arrayTitlesResId =
                        intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
                    int arrayDescriptionsResId =
                        intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                    int arrayTrackTypesResId =
                        intent.getIntExtra(EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);
                    String fileName =
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                    // An empty filename turns saving off. A null filename still reads the extra,
                    // and savePlaylist then rejects it with an ERROR_SAVING broadcast.
                    boolean saveAfterExpanding =
                        ("".equals(fileName)) ? false :
                        intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        // Returning here skips the expansion, the cancellation check and any save.
                        return;
                    }
                    else
                    {
                        expandedPlaylist = expandPlaylist(
                            playlist,
                            arrayFilesResId,
                            arrayTitlesResId,
                            arrayDescriptionsResId,
                            arrayTrackTypesResId);
                    }

                    // This covers a cancel that arrives while addTracks or build is running, since
                    // onStartCommand cancels the expander kept in the field.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService and the broadcast get the expanded playlist.
                        // broadcastExpanded also makes the expanded one current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);

                        // If required, and we've not been cancelled, save it
                        if (saveAfterExpanding)
                        {
                            // The save runs after the EXPANDED broadcast, so receivers see
                            // EXPANDED first, and then SAVED or ERROR.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
                else
                {
                    // Without a current playlist there is no source id to report, so the error
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_PLAYLIST_MANAGER_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_FILENAME);
                // This saves whatever the static current playlist is at this moment; if it is
                // null, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    /**
     * Returns the playlist only when the file is read and fresh; in every other case it returns
     * null and leaves the reason in status. On a fresh load it also notifies AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        long now;
        long ageMillisecs;

        // The new loader is stored in the field so that onStartCommand and onDestroy can mark it
        // cancelled while load is running.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before reading, so the age is measured from when the request
                // began, not from when reading ended.
                now = System.currentTimeMillis();

                playlistLoader.load(this, file);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // Cancelled or error getting timestamp
                    // => do nothing
                }
                else
                {
                    ageMillisecs = now - playlistLoader.timestamp;
                    // A maximum age of 0 or less skips the check. Example: with a maximum of
                    // 86,400,000, a timestamp 90,000,000 ms old is stale, one 1,000 ms old is
                    // fresh, and one 5,000 ms in the future (age -5,000) is stale.
                    if ((maxAgeMillisecs > 0) &&
                        ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
                    {
                        // playlist is too old or in the future
                        // => mark it as stale
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // file is still "fresh" => load the playlist
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                // File doesn't exist
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Builds a new playlist that keeps the source's id, title, author, image URL, description and
     * info, with tracks taken from four parallel string arrays in resources. Returns null when
     * there is no source playlist or no Resources.
     */
    private Playlist expandPlaylist(
                       Playlist sourcePlaylist,
                       int arrayFilesResId,
                       int arrayTitlesResId,
                       int arrayDescriptionsResId,
                       int arrayTrackTypesResId)
    {
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] types;
        Playlist expandedPlaylist = null;

        if (sourcePlaylist != null)
        {
            Resources res = getResources();
            if (res != null)
            {
                // The expander is stored in the field before the tracks are added, so that a
                // cancel arriving during addTracks or build can reach it.
                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                if (playlistExpander != null)
                {
                    files = res.getStringArray(arrayFilesResId);
                    titles = res.getStringArray(arrayTitlesResId);
                    descriptions = res.getStringArray(arrayDescriptionsResId);
                    types = res.getStringArray(arrayTrackTypesResId);

                    playlistExpander.author = sourcePlaylist.author;
                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                    playlistExpander.description = sourcePlaylist.description;
                    playlistExpander.info = sourcePlaylist.info;

                    // The four arrays go to addTracks together; how entries of different lengths
                    // are paired is up to PlaylistExpander.
                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                }
            }
        }

        return expandedPlaylist;
    }

    /**
     * Reports either SAVED with a broadcast, or ERROR_SAVING with an error broadcast. A null
     * playlist, a null or empty filename and an IOException all end in the error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            // SAVING is set before the loader is replaced, so onDestroy sees SAVING and does not
            // cancel the loader while the write is running.
            setStatus(PlaylistStatus.SAVING);
    
            playlistLoader = new Playlist.PlaylistLoader(playlist);
    
            if (playlistLoader == null)
            {
                return;
            }
    
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
    
                broadcastSaved(filename);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the in-memory field and the persisted value are
     * updated together.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        putStatus(PREFS_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                edit.putString(key, value.name());
                // commit writes synchronously, so getStatus called right after this sees the new
                // value.
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it returns the last persisted
     * value, which may come from an earlier service instance. The stored string must be a valid
     * PlaylistStatus name, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                                                  PREFS_NAME,
                                                  Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREFS_STATUS))
        {
            status = PlaylistStatus.valueOf(
                        prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Like the two predicates below, this reads the persisted status, not the live field, so it
     * works from any ContextWrapper without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds a LOAD intent aimed at this service with a maximum age of 0, so any readable file
     * loads whatever its timestamp. The caller still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = null;

        intent = new Intent(
            Podcast39790_PlaylistManager.ACTION_PLAYLIST_MANAGER_LOAD,
            null,
            context,
            Podcast39790_PlaylistManager.class);

        intent.putExtra(Podcast39790_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME,
                        fileName);
        intent.putExtra(Podcast39790_PlaylistManager.EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS,
                        (long)0);

        return intent;
    }

    private void broadcastLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_MANAGER_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist get the newly loaded one.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_MANAGER_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is sent as the enum name, the same form getStatus stores in preferences.
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_MANAGER_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // As in broadcastLoaded, the expanded playlist becomes current before receivers are
            // told.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_MANAGER_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra is always included; the filename and playlist id are added only when
        // they are not null.
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of every action and broadcast string above, but not the extra keys.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.";
    }
}
