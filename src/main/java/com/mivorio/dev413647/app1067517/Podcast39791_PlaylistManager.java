/*
 * Runs playlist requests on an IntentService worker thread: it loads a playlist from a file,
 * expands the current playlist with tracks from string-array resources, and saves it to a file.
 * Each outcome is reported as a local broadcast. A successful playlist goes into the static
 * currentPlaylist slot, so expand and save work on whatever the last load or expand stored there.
 * Every step sets a status that is held in a volatile field and committed to SharedPreferences,
 * where other components poll it through readStatus and the is-helpers. Cancel requests are
 * handled on the main thread in onStartCommand, which flags the loader or expander the worker is
 * using.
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

public class Podcast39791_PlaylistManager extends IntentService {
	/**
	 * Prefix for every action and broadcast name below; the static final fields call it during
	 * class initialization.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.";
	}
    /**
     * Playlist shared across requests and service instances: written after a successful load or
     * expand, read by expand and save.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Preferences key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";
      
    public Podcast39791_PlaylistManager() {
        super("Podcast39791_PlaylistManager");
    	status = PlaylistStatus.UNKNOWN;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read on the main thread by onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and not cleared anywhere in this class.
     */
    private volatile boolean cancelled;

    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels a pending or running load or expand. The loader check is skipped while SAVING
     * because savePlaylist reuses the playlistLoader field, and marking it cancelled would affect
     * the save in progress.
     */
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && 
    			playlistLoader != null && 
    			(playlistLoader.isPending() || playlistLoader.isRunning())) {    		
    		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;    		
    	}
    	if (playlistExpander != null && 
    			(playlistExpander.isPending() || playlistExpander.isRunning()))
    	{
    		playlistExpander.cancel();
    		
    	}
    	super.onDestroy();
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the work
     * onHandleIntent is running. The super call still queues the cancel intent, and onHandleIntent
     * then ignores it.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null) {    		
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			if (playlistLoader != null) {    				
    				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();    				
    			}
    			this.stopSelf();
    		}
    	}
    	return super .onStartCommand(intent, flags, startId);
    }

  @Override
  protected void onHandleIntent(Intent intent) {
      if (intent != null) {    	
          final String action = intent.getAction();
          if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A missing extra falls back to one day; createLoadIntent always sends 0, which turns
        	// the age check off in loadPlaylist.
        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        	// A null or empty filename fails at once; with a null filename the error broadcast
        	// carries only the status.
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        	// Cancellation is checked after the load returns, so a cancelled request reports
        	// CANCELLED_LOADING even if a playlist was produced.
        	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
        			|| (playlistExpander != null && playlistExpander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        	}
        	else {
        		if (playlist != null) {
	                final Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The shared playlist is set before the broadcast, so receivers can read it
	                // with getCurrentPlaylist.
	                Podcast39791_PlaylistManager.setCurrentPlaylist(playlist);
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(broadcastIntent);        			
        		}
        		else {
	                final Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The status set by loadPlaylist tells receivers why there is no playlist, for
	                // example STALE or NOT_FOUND.
	                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(broadcastIntent);        
        		}
        	}
          }
          else if (ACTION_EXPAND.equals(action)) {
          	setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = Podcast39791_PlaylistManager.getCurrentPlaylist();
            // Expanding needs a playlist that an earlier load, expand or setCurrentPlaylist
            // stored.
            if (playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
            }
            String playlistId = playlist.id;
        	// A missing resource extra gives 0, which getStringArray rejects with
        	// Resources.NotFoundException.
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);        	
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);        	
        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);        	
        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);        	
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename also passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            if (!"".equals(filename)) {
            	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Playlist expandedPlaylist = null;
            if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlist.id);
        		return;
            }
            else if (playlist != null) {
            	Resources resources = this.getResources();
            	if (resources != null) {
            		playlistExpander = new Playlist.PlaylistExpander(
            				playlist.id,
            				playlist.title);
            		if (playlistExpander != null) {
            			String[] files = resources.getStringArray(filesResId);            			
            			String[] titles = resources.getStringArray(titlesResId);            			
            			String[] descriptions = resources.getStringArray(descriptionsResId);            			
            			String[] trackTypes = resources.getStringArray(trackTypesResId);            			
            			// The metadata is copied from the source so the built playlist keeps its
            			// info, author, description and image.
            			playlistExpander.info = playlist.info;
            			playlistExpander.author = playlist.author;
            			playlistExpander.description = playlist.description;
            			playlistExpander.imageUrl = playlist.imageUrl;
		    			// The four arrays are passed together as parallel per-track data.
		    			expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            		}
            	}
            }
        	// A cancel from the main thread during building wins over a built result.
        	if (playlistExpander != null && playlistExpander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        	}
    		else if (expandedPlaylist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// AudioService gets the expanded playlist. The current playlist is replaced with
    			// the expanded one just below.
    			AudioService.onPlaylistExpanded(expandedPlaylist);    			
                if (expandedPlaylist != null) {
	                final Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // As with loading, the shared playlist is replaced before the broadcast goes
	                // out.
	                Podcast39791_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
	                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                broadcastManager.sendBroadcast(broadcastIntent);                	
                }
                // Saving runs right after the broadcast and moves the status from EXPANDED to
                // SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                	savePlaylist(expandedPlaylist, filename);
                }
            } else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
            }
          }
          else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = Podcast39791_PlaylistManager.getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
           	// savePlaylist handles a null current playlist or a missing filename by reporting
           	// ERROR_SAVING.
           	savePlaylist(playlist, filename);          	
          }
          else if (ACTION_CANCEL.equals(action)) {
          	// handled in onStartCommand
          }
      }
  }
  
  /**
   * Returns a playlist only if the loader finished without being cancelled or failing and the data
   * is young enough; otherwise it returns null and the status holds the reason. After a failed but
   * uncancelled load the status stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
  	Playlist playlist = null;
	playlistLoader = new Playlist.PlaylistLoader();
	if (playlistLoader != null) {
		try {
			// The time is taken before loading, so the time spent reading the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {				
				// With maxAge 86,400,000 and a timestamp two days old, diff is 172,800,000, which
				// is greater than maxAge, so the result is STALE. A negative diff means a
				// timestamp in the future, which is also treated as stale. A maxAge of zero or
				// less skips the check.
				long diff = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && 
						(diff < 0 || diff > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);        		
				}
				else {
					playlist = playlistLoader.getPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		// AudioService is notified only for fresh loads.
		    		AudioService.onPlaylistLoaded(playlist);					
				}
			}
		} catch (FileNotFoundException e) {
    		// This catch must come before the IOException one because FileNotFoundException is a
    		// subclass of it.
    		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
	        e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
	}
	return playlist;
  }
  
  
  /**
   * Only success returns early. A null playlist, a null or empty filename, or an IOException all
   * fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
	if (playlist != null && filename != null && !"".equals(filename)) {            		
		setStatus(PlaylistStatus.SAVING);
		// Reusing playlistLoader for the save is what makes onDestroy skip the cancel while
		// SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;        			
			} catch (IOException e1) {
				e1.printStackTrace();
			}
    	}
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
}
  
  private void setStatus(PlaylistStatus newStatus) {
	  // The field is set first because broadcastError reads the status from it.
	  status = newStatus;
	  persistStatus(Podcast39791_PlaylistManager.STATUS, newStatus);
  }

  private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit writes synchronously, so a readStatus call made right after sees the new
    			// value; this blocks only the worker thread.
    			editor.commit();
    		}
    	}
  }
  
  /**
   * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
   * stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(Podcast39791_PlaylistManager.STATUS)) {
    			// The default is never used, since contains was checked just above.
    			String statusName = prefs.getString(Podcast39791_PlaylistManager.STATUS, status.name());
    			status = PlaylistStatus.valueOf(statusName);
    		}
    	}
    	return status;
    }
  
  static boolean isExpanding(ContextWrapper context) {
	  return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
	  PlaylistStatus status = readStatus(context);
	   return status == PlaylistStatus.LOADING
			   || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
	  PlaylistStatus status = readStatus(context);
	   return status == PlaylistStatus.SAVING
			   || status == PlaylistStatus.EXPANDING;
  }

  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  public final static String EXTRA_FILENAME = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME";
  public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_STATUS = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.STATUS";
  private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.PLAYLIST_ID";
  
  static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev413647.app1067517.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms.
   */
  static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
  
  /**
   * Creates intent to load a playlist. 
   */   
  static Intent createLoadIntent(Context context, String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39791_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 disables the age check, so a load made with this intent never reports
      // STALE.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
  }
  
  private void broadcastSaved(String filename) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
	}

  private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
  
  /**
   * The status is always included; the filename and playlist id are added only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
	}
}
