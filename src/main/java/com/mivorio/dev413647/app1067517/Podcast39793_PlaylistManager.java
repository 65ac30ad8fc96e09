/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist from a file
 * and checks its age, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes a playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so activities can poll it through getStatus and the
 * static status helpers. Results go out as local broadcasts carrying the filename, the playlist id
 * or the status name. Each successful load or expansion also replaces the static currentPlaylist,
 * which later EXPAND and SAVE requests read. A CANCEL intent is handled on the main thread in
 * onStartCommand, where it flags and cancels the running loader or expander before the worker next
 * checks for cancellation.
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

public class Podcast39793_PlaylistManager extends IntentService {
    private static final String sActionPrefix = "com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.";
    private static final String sExtraPrefix = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.";
    private static final String sPreferencesName = "com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager";
    private static final String sActionLoad = sActionPrefix + "action.LOAD";
    private static final String sActionExpand = sActionPrefix + "action.EXPAND";
    private static final String sActionSave = sActionPrefix + "action.SAVE";
	private static final String sActionCancel = sActionPrefix + "action.CANCEL";
    private static final String sActionPlaylistLoaded = sActionPrefix + "broadcast.PLAYLIST_LOADED"; // a saved playlist was found and loaded
	private static final String sActionPlaylistNotLoaded = sActionPrefix + "broadcast.PLAYLIST_NOT_LOADED"; // a saved playlist was not found or could not be loaded
	private static final String sActionPlaylistExpanded = sActionPrefix + "broadcast.PLAYLIST_EXPANDED"; // the current playlist was expanded
	private static final String sActionPlaylistSaved = sActionPrefix + "broadcast.PLAYLIST_SAVED"; // the current playlist was saved
	private static final String sActionError = sActionPrefix + "broadcast.ERROR"; // a loading, expanding or saving error occurred
    // 24 hours when missing, 0 or less ignores the age
    private static final String sExtraMaxAgeMs = sExtraPrefix + "MAX_AGE_MILLISECS";
	/**
	 * Honoured only when the filename extra is not an empty string; the expanded playlist is then
	 * written to that file.
	 */
	private static final String sExtraSaveAfterExpanding = sExtraPrefix + "SAVE_AFTER_EXPANDING";
	private static final String sExtraFilesResId = sExtraPrefix + "FILES_RES_ID";
	private static final String sExtraTitlesResId = sExtraPrefix + "TITLES_RES_ID";
	private static final String sExtraDescriptionsResId = sExtraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String sExtraTrackTypesResId = sExtraPrefix + "TRACK_TYPES_RES_ID";
	private static final String sExtraFilename = sExtraPrefix + "FILENAME";
	private static final String sExtraPlaylistId = sExtraPrefix + "PLAYLIST_ID";
	private static final String sExtraStatus = sExtraPrefix + "STATUS";
	private static final String sPersistStatus = "STATUS";
    private static Playlist currentPlaylist; // the last loaded or expanded playlist, shared statically

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Created in onCreate and used by every broadcast helper, so all result broadcasts stay inside
	 * the app.
	 */
	private LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread in onHandleIntent and read on the main thread by onDestroy,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save so onDestroy and a CANCEL intent can reach it
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true here; a LOAD or EXPAND handled afterwards by the same instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;

    public Podcast39793_PlaylistManager() {
        super("Podcast39793_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// Cancel a load which is in progress (but not a save) and any running expansion.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while onHandleIntent is still busy with earlier work.
		if (intent != null && sActionCancel.equals(intent.getAction())) {
			cancelled = true; // checked by loading and expanding to abandon their results
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
        // The cancel intent is still passed on and queued; onHandleIntent matches none of its
        // branches for it, so it has no further effect there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (sActionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(sExtraFilename);
                // The default limit is 24*60*60*1000 = 86,400,000 ms; createLoadIntent passes 0 to
                // accept a file of any age.
                final long maxAgeMs = intent.getLongExtra(sExtraMaxAgeMs, 24 * 60 * 60 * 1000);
				// A null or empty filename fails at once with ERROR_LOADING, before any loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                Playlist playlist = loadPlaylist(filename, maxAgeMs);
				// A cancel from any of the three sources wins over the load result, even over a
				// playlist that was loaded successfully.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled() )) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist carries the status loadPlaylist left in the not-loaded
				// broadcast, e.g. STALE for a file 25 hours old under the default limit, or
				// LOADING when the loader reported failure.
				if (playlist != null) {
					broadcastPlaylist(sActionPlaylistLoaded, playlist, filename);
				} else {
					broadcastNotLoaded(filename);
				}
            } else if (sActionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist, so a LOAD or an
                // earlier EXPAND must have set it.
                Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Callers must supply all four array ids: with the default 0, getStringArray
				// throws Resources.NotFoundException, which nothing here catches.
				final int filesResId = intent.getIntExtra(sExtraFilesResId, 0);
                final int titlesResId = intent.getIntExtra(sExtraTitlesResId, 0);
                final int descriptionsResId = intent.getIntExtra(sExtraDescriptionsResId, 0);
                final int trackTypesResId = intent.getIntExtra(sExtraTrackTypesResId, 0);
				String filename = intent.getStringExtra(sExtraFilename);
				// An empty filename turns saving off; a missing (null) one does not, and
				// savePlaylist then reports ERROR_SAVING after the expansion has been broadcast.
				boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(sExtraSaveAfterExpanding, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					if (playlist != null) {
						Resources rsrc = getResources();
						if (rsrc != null) {
							// Stored in the field before building so a CANCEL or onDestroy on the
							// main thread can cancel it mid-build.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] fileItems = rsrc.getStringArray(filesResId);
								String[] titleItems = rsrc.getStringArray(titlesResId);
								String[] descriptionItems = rsrc.getStringArray(descriptionsResId);
								String[] trackTypes = rsrc.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist, while the track
								// lists come from the four resource arrays.
								playlistExpander.info = playlist.info;
								playlistExpander.author = playlist.author;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								expandedPlaylist = playlistExpander.addTracks(fileItems, titleItems, descriptionItems, trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked first, so a playlist built while a cancel arrived is
				// dropped.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast, and broadcastPlaylist then makes
					// the expanded playlist current.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						broadcastPlaylist(sActionPlaylistExpanded, expandedPlaylist, null);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
            } else if (sActionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever LOAD or EXPAND last made current; a null current playlist or a
                // missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(sExtraFilename));
            }
        }
    }

    // Returns null if the load fails, is cancelled or the saved playlist is too old
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
                // The age is measured from the moment the load started.
                long timeNow = System.currentTimeMillis();
                playlistStore.load(this, filename);
				// Both cases return null without setting a status; onHandleIntent then reports a
				// cancel itself, while a failure leaves LOADING in the not-loaded broadcast.
				if (playlistStore.isCancelled()) {
					return null;
				}
				if (playlistStore.hasFailed()) {
					return null;
				}
                long age = timeNow - playlistStore.timestamp;
                // With maxAgeMs 86,400,000 and a timestamp 2 hours old the age is 7,200,000 and
                // the playlist is used; a timestamp in the future gives a negative age and counts
                // as stale, and maxAgeMs of 0 or less skips the check.
                if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    // too old to use
					setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
    }

    // Use playlist parameter, not currentPlaylist, to save a specific playlist
    private void savePlaylist(Playlist playlist, String filename) {
		// Fails fast with ERROR_SAVING and an error broadcast when there is nothing to save or
		// nowhere to save it.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        // Set again because the expand path arrives here with status EXPANDED; SAVING also stops
        // onDestroy from cancelling this store.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
        }
    }

	private void setStatus(PlaylistStatus status) {
		// The field feeds the status extra of broadcasts and the onDestroy check; the preference
		// copy is for other components.
		this.status = status;
		persistStatus(sPersistStatus, status);
	}

	// Stores the status so that activities can query it with getStatus
	private void persistStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(sPreferencesName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, value.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored; valueOf maps back the enum name that
	 * persistStatus wrote.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = activity.getSharedPreferences(sPreferencesName, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(sPersistStatus)) {
				value = PlaylistStatus.valueOf(prefs.getString(sPersistStatus, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}

	static boolean isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 disables the staleness check, so a load started with this intent accepts a saved
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(sActionLoad, null, context, Podcast39793_PlaylistManager.class);
		intent.putExtra(Podcast39793_PlaylistManager.sExtraFilename, filename);
		intent.putExtra(Podcast39793_PlaylistManager.sExtraMaxAgeMs, 0L);
		return intent;
	}

	/**
	 * Besides broadcasting, this is where a loaded or expanded playlist becomes currentPlaylist;
	 * playlist must be non-null because its id is read.
	 */
	private void broadcastPlaylist(String action, Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		if (filename != null) {
			intent.putExtra(sExtraFilename, filename);
		}
		intent.putExtra(Podcast39793_PlaylistManager.sExtraPlaylistId, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(sActionPlaylistNotLoaded);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, e.g. STALE or NOT_FOUND.
		intent.putExtra(sExtraStatus, status.name());
		intent.putExtra(sExtraFilename, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(sActionPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(sExtraFilename, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(sActionError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error shares one action, so receivers tell the failed step apart by this status
		// name.
		intent.putExtra(sExtraStatus, status.name());
		if (filename != null) {
			intent.putExtra(sExtraFilename, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Podcast39793_PlaylistManager.sExtraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return sActionPrefix;
	}
}
