/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. A successfully loaded or expanded
 * playlist replaces the static current playlist, which save and expand then read, so a load must
 * come before an expand or a save of anything non-null. Every step records a status both in a
 * volatile field and in private shared preferences, and the static readers use the stored copy
 * from other components. Cancel intents are caught in onStartCommand before queuing, so they can
 * flag the loader or expander that the worker thread is still using.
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

/**
 * A service that loads, expands and saves the playlist.
 */
public class Podcast39792_PlaylistManager extends IntentService {
	/**
	 * Written by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile; it holds whichever loader was created last,
	 * for loading or for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Assigned only by the expand branch; kept in a field so cancellation from the main thread can
	 * reach it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; nothing in this class sets it back to false, so later load or expand
	 * requests on this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus; error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives each service instance and is shared with every caller of the
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is spared while the status is SAVING, so a save being
		// written is not cancelled; cancellation is done by setting the loader's state field
		// directly.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null && 
			(this.loader.isPending() || this.loader.isRunning())) {
			//a save in progress is left to finish
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Podcast39792_PlaylistManager() {
		super("Podcast39792_PlaylistManager");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    //cancel here, before the intent is queued, so that running work stops
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread while onHandleIntent may still be busy, which is why
			// the flags are set here; the intent is still queued by super and reaches the empty
			// ACTION_CANCEL branch.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			stopSelf();
	    }

	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Requests run in arrival order on one thread, so a load, expand and save sent
			// together are handled in that order.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent sends 0, which
				// turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once; with a null filename the error
				// broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load because a cancel can arrive while
				// loadPlaylist is running; it then overrides any result.
				if (this.cancelled 
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					//a null playlist means it was stale, not found or failed to load
					if (playlist != null) {
						if (playlist != null) {
				        	Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The current playlist is replaced before the broadcast is sent, so
				        	// receivers calling getCurrentPlaylist see the new one.
				        	Podcast39792_PlaylistManager.setCurrentPlaylist(playlist);
				        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        	this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set during loadPlaylist, so receivers can tell STALE
						// from NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Podcast39792_PlaylistManager.getCurrentPlaylist();
				
				// Expanding needs a playlist already loaded into the static field.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;
				// Each resource id falls back to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding happens only when the extra is true and the filename is
				// not empty; the default is false.
				final boolean saveAfterExpanding = !"".equals(filename) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is seeded with the current playlist's id, title and
							// four arrays before the four resource arrays are passed to addTracks.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null) {
								String[] expandedFiles = resources.getStringArray(filesResId);
								String[] expandedTitles = resources.getStringArray(titlesResId);
								String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
								String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
								
								//copy the playlist info into the playlist builder
								this.expander.files = playlist.files;
								this.expander.titles = playlist.titles;
								this.expander.descriptions = playlist.descriptions;
								this.expander.trackTypes = playlist.trackTypes;
								
								expandedPlaylist = this.expander
									.addTracks(expandedFiles, expandedTitles, 
											expandedDescriptions, expandedTrackTypes)
									.build();
							}
						}
					}
				}

				// A cancellation of the expander wins over a built playlist, so a result built
				// while cancelled is neither stored nor broadcast.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					//expanded successfully so status should be EXPANDED
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service gets the expanded playlist, before the current playlist
					// is replaced by it.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// As with loading, the static playlist is replaced before receivers are
						// told.
						Podcast39792_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						// savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status and sends
						// its own broadcast after the expanded one.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Podcast39792_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//handled in onStartCommand()
	    	}
		}
	}
	
	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file, setting STALE,
	 * NOT_FOUND or ERROR_LOADING for the last three; only a fresh playlist is returned, with
	 * status FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		//allow cancellation by onDestroy()
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		
		try {
			// The current time is taken before loading, so the age is measured from when the
			// request started.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			// These two cases return null without setting a status of their own.
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			long diffMillis = now - loader.timestamp;
			
			//with a valid max age, a last modified time in the future
			//or older than the max age makes the playlist stale
			if (maxAgeMillis > 0
					&& (diffMillis < 0
						|| diffMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			Playlist playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService receives the playlist before the caller stores and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	
	/**
	 * Rejects a null playlist or an empty or null filename with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader while the status is SAVING is what lets onDestroy leave this save
		// running.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		
		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes the preference synchronously, so other components reading the status see
		// it as soon as this returns.
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	
	/*
	 * Static methods reading the saved playlist status.
	 */
	
	static PlaylistStatus readStatus(ContextWrapper base) {
		// Returns UNKNOWN when no status has been stored; a stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = base.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(value);
		} else {
			return defaultValue;
		}
	}
	
	static boolean isExpanding(ContextWrapper base) {
		PlaylistStatus status = readStatus(base);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These helpers read the stored preference, not the instance field, so they work from any
	 * component without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper base) {
		PlaylistStatus status = readStatus(base);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper base) {
		PlaylistStatus status = readStatus(base);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sends a max age of 0, so loadPlaylist skips the staleness check and loads the file whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, 
    			context, Podcast39792_PlaylistManager.class);
    	//load immediately
		intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}
	
	private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_SAVED_BROADCAST);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	this.broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
    	// Sends the current status name, with the filename and playlist id added only when they
    	// are non-null.
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_ERROR_BROADCAST);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Returns the prefix used in all actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Actions and broadcast actions use this prefix; extras use UNIQUE_PREFIX instead.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.";
	private static final String UNIQUE_PREFIX = "com.mivorio.dev413647.app1067517.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS = UNIQUE_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = UNIQUE_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = UNIQUE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = UNIQUE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = UNIQUE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = UNIQUE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = UNIQUE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = UNIQUE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = UNIQUE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Default maximum age of a loaded playlist before it is considered stale.
	 */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
    		//one day
    		1000L * 60 * 60 * 24
    		;
	
	//preferences holding the playlist status
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager";
	/**
	 * Key in the preferences file written only through setStatus.
	 */
	private static final String PREF_STATUS = "STATUS";
}
