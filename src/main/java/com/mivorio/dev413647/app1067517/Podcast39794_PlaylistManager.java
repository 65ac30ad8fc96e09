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
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and every status change is written to SharedPreferences so
 * other components can poll it through readStatus.
 */
public class Podcast39794_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev413647.app1067517.Podcast39794.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PREF_FILE = "com.mivorio.dev413647.app1067517.Podcast39794.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev413647.app1067517.Podcast39794.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance, which is stopped once its queued
	 * intents are handled. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Sends local broadcasts with the results of the work done by this IntentService.
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast39794_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of
		// any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Podcast39794_PlaylistManager() {
		super("Podcast39794_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, store holds the saver rather than a loader, so it is left alone; only a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays true for the rest of this service instance's life.
				cancelled = true;

				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a stored playlist older than one day (86400000 ms = 24 h) counts
			// as stale.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A null filename is left out of the error broadcast; an empty one is still included.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);

				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked before the null test so a cancelled load reports CANCELLED_LOADING rather
			// than PLAYLIST_NOT_LOADED.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(filename, null);

				return;
			}

			// Forwards the status set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) so
			// receivers can tell why. If the loader failed without throwing, the status is still
			// LOADING.
			if (playlist == null) {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}

			if (playlist != null) {
				// Send a broadcast with the newly-loaded playlist.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}

			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			// Expands whatever the last load or expand left in currentPlaylist. The id is captured
			// now because currentPlaylist is replaced on success.
			final Playlist playlist = currentPlaylist;
			final String originalPlaylistId = playlist == null ? null : playlist.id;
			boolean saveAfterExpanding = false;
			String filename = null;

			Playlist expandedPlaylist = null;

			if (playlist != null) {
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test and is then rejected by savePlaylist with
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlist.id);

					return;

				} else if (playlist == null) {
					expandedPlaylist = null;

				} else {
					Resources res = getResources();
					if (res == null) {
						expandedPlaylist = null;

					} else {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander == null) {
							expandedPlaylist = null;

						} else {
							// An absent extra gives resource id 0, for which getStringArray throws
							// Resources.NotFoundException.
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// Copies the playlist-level metadata so the expanded playlist keeps
							// it.
							expander.author = playlist.author;
							expander.info = playlist.info;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);

				return;
			}

			// A cancel that arrives while the tracks are being built leaves the builder cancelled,
			// which is reported here instead of a result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				broadcastError(null, originalPlaylistId);

				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					// Send a broadcast with the newly-expanded playlist.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist see the
					// expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// Runs on this worker thread after the broadcast, so receivers hear of the
				// expansion before the save finishes.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, originalPlaylistId);

			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever currentPlaylist holds when this intent is reached, that is, after any
			// earlier queued load or expand.
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);

			return;
		}

		// The cancel work was already done in onStartCommand.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	/**
	 * Loads the playlist stored in the given file. Returns null when the file is missing,
	 * too old, unreadable or the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();

		try {
			if (store != null) {
				// Taken before loading so the time spent reading the file does not add to the age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);

				if (!store.isCancelled() && !store.hasFailed()) {
					final long age = now - store.timestamp;
					// A max age of 0 or less accepts any timestamp. Otherwise the timestamp must
					// not be in the future and must be at most maxAge old. For example, with
					// 86400000 a playlist saved 25 h ago is STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);

		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces store, so a later CANCEL marks this saver's state.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}

		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		}
	}

	/**
	 * Updates the status from this enum to a {@link SharedPreferences} file.  This persisted status can
	 * be read with {@link #readStatus(ContextWrapper)}.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final String key = "STATUS";
		persistStatus(key, status);
	}

	/**
	 * Stores the given value into {@link SharedPreferences} under the given key.  The value is the {@link Enum#name()}
	 * of the {@code value} enum.
	 * @param key used to store the value in {@link SharedPreferences} and later retrieve it.
	 * @param value will be persisted to {@link SharedPreferences} under {@code key}
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the last-known status from a {@link SharedPreferences} file.
	 * @param context the context used to access {@link SharedPreferences}
	 * @return the status stored in {@link SharedPreferences} or {@link PlaylistStatus#UNKNOWN} if unable to determine the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		final String key = "STATUS";
		if (preferences != null && preferences.contains(key)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(preferences.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @param context the context used to access {@link SharedPreferences}
	 * @return true if the playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the context used to access {@link SharedPreferences}
	 * @return true if the background-loading is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the context used to access {@link SharedPreferences}
	 * @return true if the background-loading is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is always included. Null arguments are omitted; filename goes under the filename
	 * extra and playlistId under the playlist id extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

}
