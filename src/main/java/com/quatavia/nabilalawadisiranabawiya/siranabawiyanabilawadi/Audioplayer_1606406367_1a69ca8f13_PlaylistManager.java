/*
 * Runs playlist work in the background on an IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through a PlaylistLoader and checks its age, EXPAND builds a larger playlist from
 * the current one plus string-array resources, and SAVE writes the current playlist to a file. The
 * loaded or expanded playlist lives in a static field that static callers read and replace. Every
 * status change goes through setStatus, which sets a volatile field and also stores the status
 * name in private SharedPreferences, so the static helpers can query it without a running
 * instance. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag and
 * cancel work the worker thread is already running.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606406367_1a69ca8f13_PlaylistManager extends IntentService  {

    //-----------------------------------------------------------------------------------------------------------
	// Action types:
	//-----------------------------------------------------------------------------------------------------------
	private static final String ACTION_PREFIX = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.Audioplayer_1606406367_1a69ca8f13.PlaylistManager.";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD"   ;
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE"   ;
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;
	
	/**
	 * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT. ERROR always
	 * carries EXTRA_STATUS, and carries EXTRA_FILENAME or EXTRA_PLAYLIST_ID only when a non-null
	 * value is known.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED"    ;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"  ;
	public static final String BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED"     ; 
	public static final String BROADCAST_ERROR	            = BROADCAST_PREFIX + "ERROR"              ;
	
	/**
	 * Preferences file that holds the last status under KEY_STATUS. It keeps that value after the
	 * service stops, so readStatus can report it from any context.
	 */
	private static final String PREFS_NAME = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.Audioplayer_1606406367_1a69ca8f13.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Shared by all instances and static callers. A successful LOAD or EXPAND replaces it, and it
	 * is the input that EXPAND and SAVE read.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker between steps.
	 */
	private volatile boolean                          cancelled;

    public static final String EXTRA_FILENAME              = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.FILENAME"        ;
    public static final String EXTRA_FILES_RES_ID          = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.FILES_RES_ID"    ;
    public static final String EXTRA_TITLES_RES_ID         = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.TITLES_RES_ID"   ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID    = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Because this name is private, only newLoadIntent sets it here. A LOAD intent without it
     * falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID           = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.PLAYLIST_ID"     ;
    public static final String EXTRA_STATUS                = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.STATUS"           ;
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * The worker creates these, and the main thread cancels them in onStartCommand and onDestroy,
     * so both threads need to see the latest instance.
     */
    private volatile Playlist.PlaylistLoader                      playlistLoader;
    private volatile Playlist.PlaylistExpander                    playlistExpander;

    private  LocalBroadcastManager broadcastManager;
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so by default a playlist file older than one day counts
     * as stale.
     */
    private static final long                         DAY_MILLISECS = 24 * 60 * 60 * 1000;
    private static final long                         DEFAULT_MAX_AGE_MILLISECS = DAY_MILLISECS;
	
    
	/**
	 * Returns UNKNOWN when no status has ever been stored. Otherwise it maps the stored name back
	 * through LoadStatus.valueOf, which throws IllegalArgumentException for a name that is not a
	 * constant.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus theStatus = LoadStatus.UNKNOWN;
		
        SharedPreferences pm = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (pm != null) {
	        String statusName = pm.contains(KEY_STATUS) ? pm.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()) : null;
	        if (statusName != null) {
	        	theStatus = LoadStatus.valueOf(statusName);
	        }
		}
		
		return theStatus;
	}


	/**
	 * Reads the stored value, not a live one. A status stays until the next setStatus call, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}

	/**
	 * Null until a load or expand succeeds, or until setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	// Builds an intent that loads the given playlist file regardless of its age.
	static Intent newLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606406367_1a69ca8f13_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist. That accepts any
		// timestamp, including one later than the current time.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
    // The name is used for the worker thread.
    public Audioplayer_1606406367_1a69ca8f13_PlaylistManager() {
        super("Audioplayer_1606406367_1a69ca8f13_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
		// Every broadcast helper uses this manager. onCreate runs before any intent reaches
		// onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		
		// A write in progress is left to finish while the status is SAVING. Outside a save, a
		// loader that is reading or writing is marked cancelled so the worker can abandon it.
		if (status != LoadStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
     * This method is invoked automatically on worker thread.
     * You should do your background processing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, with no status change and no broadcast.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding turns true
			// as soon as work starts.
			setStatus(LoadStatus.LOADING);

			final String filename            = intent.getStringExtra (EXTRA_FILENAME);
			final long   maxAgeMillis        = intent.getLongExtra   (EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			// The error broadcast carries the status ERROR_LOADING. It adds the filename only when
			// it is non-null, so for an empty name it sends "".
			if (filename == null || "".equals(filename)) {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
	            return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			boolean loadOK = true;
			
			// Cancellation wins over a result. Even a playlist that loaded is dropped, and
			// CANCELLED_LOADING replaces whatever status loadPlaylist set.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(LoadStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
				return;
			}
			else if (playlist == null) {
				loadOK = false;
			}
    		    		
    		// This is reached for STALE, NOT_FOUND or ERROR_LOADING. EXTRA_STATUS carries which one.
    		if (!loadOK) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
			}
    		
    		if (playlist != null) {

    			// Set before the broadcast, so a receiver that calls getCurrentPlaylist gets the
    			// new playlist.
    			currentPlaylist = playlist;
    			
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } 
        
        else if (ACTION_EXPAND.equals(action)) {
            // Copies the static field into a local, so the whole expansion works from one base
            // playlist even if setCurrentPlaylist runs meanwhile.
            final Playlist basePlaylist = currentPlaylist;
            final String playlistId = basePlaylist != null ? basePlaylist.id : null;

    		setStatus(LoadStatus.EXPANDING);
    		
    		if (basePlaylist == null) {
    			setStatus(LoadStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
    		
            // Missing IDs default to 0. Resources.getStringArray throws
            // Resources.NotFoundException for an ID that names no string-array resource, so a
            // caller must supply all four.
            final int filesResId       = intent.getIntExtra   (EXTRA_FILES_RES_ID       , 0);
            final int titlesResId      = intent.getIntExtra   (EXTRA_TITLES_RES_ID      , 0);
            final int descriptionsResId= intent.getIntExtra   (EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId  = intent.getIntExtra   (EXTRA_TRACK_TYPES_RES_ID , 0);
            final String filename      = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving. A null filename still reads the flag, and if the
            // flag is true, savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
            
        	Playlist playlist = null;

        	if (cancelled) {
		   		setStatus(LoadStatus.CANCELLED_EXPANDING);
        		broadcastError(null, basePlaylist != null ? basePlaylist.id : null);
        		return;
        	}
            else if (basePlaylist != null) {
        	
                final Resources resources = getResources();
                if (resources != null) {
                	
                	// Stored in the field rather than a local, so a CANCEL intent or onDestroy can
                	// reach it while it builds.
                	playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                	
                	if (playlistExpander != null) {
    	                final String[] files        = resources.getStringArray(filesResId);
    	                final String[] titles       = resources.getStringArray(titlesResId);
    	                final String[] descriptions = resources.getStringArray(descriptionsResId);
    	                final String[] trackTypes   = resources.getStringArray(trackTypesResId);
    	
    	                final Playlist.PlaylistExpander expander = playlistExpander;
    	                // The constructor takes only id and title from the base, so path, name,
    	                // date and type are copied here to carry them into the built playlist.
    	                expander.path = basePlaylist.path;
    	                expander.name = basePlaylist.name;
    	                expander.date = basePlaylist.date;
    	                expander.type = basePlaylist.type;
    	
    	                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
    	                						   .build();
                	}
                	
        		}
        		
            }
            
            // Checked after build, so a cancel that arrives during building discards the finished
            // playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
        		setStatus(LoadStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            	return;
            }
    		    		
    		if (playlist != null) {
    			
    			setStatus(LoadStatus.EXPANDED);

    			// AudioService is passed basePlaylist, the playlist as it was before the tracks
    			// were added.
    			AudioService.onPlaylistExpanded(basePlaylist);
    			
        		if (playlist != null) {

        			// Replaced before broadcasting, so receivers and a later SAVE see the expanded
        			// playlist.
        			currentPlaylist = playlist;
        			
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
        		
        		// The save runs on the same worker thread after the broadcast, so the status moves
        		// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
        		if (saveAfterExpand) {
                    savePlaylist(playlist, filename);
        		}
        		
            } 
            
            else {
        		setStatus(LoadStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
        } 
        
        else if (ACTION_SAVE.equals(action)) {
    		setStatus(LoadStatus.SAVING);

        	// If nothing has been loaded, this is null and savePlaylist reports ERROR_SAVING with
        	// the given filename.
        	final Playlist playlist           = getCurrentPlaylist();
        	final String filename             = intent.getStringExtra(EXTRA_FILENAME);
        	
        	savePlaylist(playlist, filename);
        } 
        
        else if (ACTION_CANCEL.equals(action)) {
        	// Cancellation is handled in onStartCommand().
        }
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so cancellation takes effect
        // immediately instead of waiting behind the running work. The CANCEL intent itself still
        // reaches onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	        cancelled = true;
	

	        if (playlistLoader != null) {
	        	playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
	        }
	        
	        if (playlistExpander != null) {
	        	playlistExpander.cancel();
	        }

			// Stopping the service leads to onDestroy, which again cancels any loader or expander
			// that is active.
			stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Returns a playlist only when the file was read and is fresh enough. Otherwise it returns
	 * null, with the status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled read leaves the
	 * status at LOADING, and the caller handles that case.
	 */
	private Playlist loadPlaylist(String filename,
			                      long   maxAgeMillis){
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The current time is taken before the read, so time spent reading does not count
				// toward the file's age.
				long nowMillisecs = System.currentTimeMillis();
				
				playlistLoader.read(this, filename);

		    	if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
					
					// Example: maxAgeMillis = 86,400,000 and a timestamp 2 hours old give an age
					// of 7,200,000, so the playlist loads. A timestamp 25 hours old gives
					// 90,000,000, which is too old, so the status is STALE. A negative age fails
					// too, unless maxAgeMillis <= 0.
					boolean loadPlaylist = (maxAgeMillis <= 0) ||
							               ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillis));

			    	if (!loadPlaylist) {
			    		setStatus(LoadStatus.STALE);
			    	}
					else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(LoadStatus.FRESH);

						// AudioService is told only about fresh loads; a stale file never reaches
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
		    	}
		    	else if (playlistLoader.isFailed()) {
		    		setStatus(LoadStatus.ERROR_LOADING);
		    	}
			} 
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Example: a null playlist with the filename "a.pls" stores ERROR_SAVING and broadcasts an
		// error carrying "a.pls".
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
		}
		else {
			setStatus(LoadStatus.SAVING);
			
			// Replaces any earlier loader in the field, so a CANCEL intent during the write
			// targets this one.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.write(this, filename);
				
				// SAVED is set only if write returns without throwing; an IOException leads to
				// ERROR_SAVING instead.
				setStatus(LoadStatus.SAVED);

                broadcastPlaylistSaved(filename);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
	        	broadcastError(filename, null);
			}
		}
	}

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Reads the status field for EXTRA_STATUS, so each caller here sets the status before calling
     * it.
     */
    private void broadcastError(final String filename, final String playlistId) {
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
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Sets the in-memory status first, then stores it. commit writes synchronously, so the stored
	 * value is updated before the next step on the worker thread.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, LoadStatus status) {
        SharedPreferences pm = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor edit = pm.edit();
			if (edit != null) {
		        // Stores the enum name, which readStatus turns back into a LoadStatus with
		        // valueOf.
		        edit.putString(key, status.name());
		        edit.commit();
			}
		}
	}


    /**
     * Lets other code replace the shared playlist. The next EXPAND or SAVE then works from the
     * replacement.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
