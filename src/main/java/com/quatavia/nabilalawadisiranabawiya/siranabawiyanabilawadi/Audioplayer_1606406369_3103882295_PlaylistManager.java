/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread in onHandleIntent, while CANCEL is caught earlier in onStartCommand so it
 * can interrupt work already in progress. Each step records a LoadStatus both in a field and in
 * private shared preferences, so the static query helpers can read it from any ContextWrapper
 * without a service instance. Results leave as local broadcasts named by the action prefix plus a
 * broadcast name, carrying filename, playlist id or status extras. A successful load or expand
 * stores the playlist in a static field, which later EXPAND and SAVE intents use as their source;
 * with nothing stored they end in an error status.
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

public class Audioplayer_1606406369_3103882295_PlaylistManager extends IntentService {
   /**
    * Shared by every instance and kept after the service is destroyed, as long as the process
    * lives; replaced only by a successful load or expand.
    */
   private static Playlist loadedPlaylist;
   /**
    * Volatile because CANCEL handling runs on the main thread while intents are handled on the
    * worker thread; broadcastError and the not-loaded broadcast send its name as the STATUS extra.
    */
   private volatile LoadStatus status = LoadStatus.UNKNOWN;
   /**
    * Set only by a CANCEL in onStartCommand and never cleared, so it affects every later intent
    * handled by this instance.
    */
   private volatile boolean cancelRequested;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Replaced on each load and each save; onDestroy and CANCEL set its cancelMode to stop a read
    * or write in progress.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Created once per EXPAND that has a source playlist and resources; kept afterwards, so later
    * LOAD intents in this instance also check its cancelled state.
    */
   private volatile Playlist.PlaylistExpander expander;

   public Audioplayer_1606406369_3103882295_PlaylistManager() {
      // IntentService uses this string as the name of its worker thread.
      super("Audioplayer_1606406369_3103882295_PlaylistManager");
   }

   /**
    * Reads the persisted status, so it answers even when no service instance is running; the value
    * is whatever the last setStatus wrote.
    */
   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context) == LoadStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      LoadStatus status = getStatus(context);
      return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      LoadStatus status = getStatus(context);
      return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Local broadcasts are delivered only to receivers inside this app's process.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // The SAVING check leaves a save's write alone when the service is destroyed, while a read
      // still in progress is marked cancelled.
      if (this.status != LoadStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
         this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }

      if (this.expander != null) {
         // Only an expander still pending or running is cancelled; a finished one is left as is.
         if (this.expander.isPending() || this.expander.isRunning()) {
            this.expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.Audioplayer_1606406369_3103882295.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.FILENAME");
            // A missing extra gives 24 hours, 86,400,000 ms; createLoadIntent always sends 0,
            // which turns the age check off in loadPlaylist.
            long maxAge = intent.getLongExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);// 24 hours in milliseconds
            // A null or empty filename skips loading and ends at ERROR_LOADING below.
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAge);
               // Checked after loadPlaylist returns because a CANCEL can arrive during the read;
               // cancellation then overrides any status loadPlaylist set, even when a playlist was
               // built.
               if (this.cancelRequested || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(LoadStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if (playlist != null) {
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(Audioplayer_1606406369_3103882295_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory("android.intent.category.DEFAULT");
                     // Stored before the broadcast is sent, so a receiver calling
                     // getLoadedPlaylist already gets the new playlist.
                     setLoadedPlaylist(playlist);
                     broadcastIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.FILENAME", filename);
                     broadcastIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.localBroadcastManager.sendBroadcast(broadcastIntent);
                     return;
                  }
               } else {
                  // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(Audioplayer_1606406369_3103882295_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory("android.intent.category.DEFAULT");
                  broadcastIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.STATUS", this.status.name());
                  broadcastIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.FILENAME", filename);
                  this.localBroadcastManager.sendBroadcast(broadcastIntent);
                  return;
               }
               return;
            }

            // Reached only when the filename extra is null or empty.
            this.setStatus(LoadStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
            return;
         }
         if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.Audioplayer_1606406369_3103882295.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(LoadStatus.EXPANDING);
            Playlist sourcePlaylist = Audioplayer_1606406369_3103882295_PlaylistManager.getLoadedPlaylist();
            if (sourcePlaylist != null) {
               String sourcePlaylistId = sourcePlaylist.id;
               // A missing extra leaves 0, which is not a valid resource id, so getStringArray
               // below throws Resources.NotFoundException; callers must supply all four ids.
               int filesId = intent.getIntExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesId = intent.getIntExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsId = intent.getIntExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesId = intent.getIntExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.FILENAME");
               // A null filename still passes this test, in which case savePlaylist rejects it and
               // reports ERROR_SAVING after the expansion succeeds.
               boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist playlist = null;
               // A CANCEL that arrived before this intent was reached stops the expansion before
               // any resources are read.
               if (this.cancelRequested) {
                  this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourcePlaylist.id);
                  return;
               } else if (sourcePlaylist != null) {
                  Resources res = this.getResources();
                  if (res != null) {
                     // The new expander gets the source id and title here and the remaining
                     // metadata below, then builds the expanded playlist from the four parallel
                     // resource arrays.
                     this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                     if (this.expander != null) {
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);
                        this.expander.author = sourcePlaylist.author;
                        this.expander.artworkUrl = sourcePlaylist.artworkUrl;
                        this.expander.description = sourcePlaylist.description;
                        this.expander.baseUrl = sourcePlaylist.baseUrl;
                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Checked after build because CANCEL may call expander.cancel on the main thread
               // while tracks are being added.
               if (this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourcePlaylistId);
                  return;
               }

               if (playlist != null) {
                  this.setStatus(LoadStatus.EXPANDED);
                  // AudioService is told about the source playlist, not the expanded one, before
                  // receivers hear of the expansion.
                  AudioService.onPlaylistExpanded(sourcePlaylist);
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(Audioplayer_1606406369_3103882295_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory("android.intent.category.DEFAULT");
                     // Replaces the stored playlist, so a later SAVE or EXPAND works on the
                     // expanded version.
                     setLoadedPlaylist(playlist);
                     broadcastIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.localBroadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // The save runs after the EXPANDED broadcast, moving the status on to SAVING and
                  // then SAVED or ERROR_SAVING.
                  if (savePlaylistAfterExpanding) {
                     this.savePlaylist(playlist, filename);
                     return;
                  }
               } else {
                  this.setStatus(LoadStatus.ERROR_EXPANDING);
                  this.broadcastError(null, sourcePlaylistId);
                  return;
               }
               return;
            }

            // Reached only when no playlist has been loaded or expanded in this process.
            this.setStatus(LoadStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }
         if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.Audioplayer_1606406369_3103882295.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(LoadStatus.SAVING);
            // May be null; savePlaylist then reports ERROR_SAVING.
            Playlist sourcePlaylist = Audioplayer_1606406369_3103882295_PlaylistManager.getLoadedPlaylist();
            String filename = intent.getStringExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.FILENAME");
            this.savePlaylist(sourcePlaylist, filename);
            return;
         }
         if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.Audioplayer_1606406369_3103882295.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
      // worker is still busy with an earlier intent.
      if (intent != null) {
         String action = intent.getAction();
         if ("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.Audioplayer_1606406369_3103882295.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelRequested = true;
            if (this.loader != null) {
               this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (this.expander != null) {
               this.expander.cancel();
            }
            // Stopping the IntentService quits its worker looper when it is destroyed, so intents
            // queued behind the current one are not handled.
            this.stopSelf();
         }
      }
      // The superclass queues every intent, CANCEL included, for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }

   static Intent createLoadIntent(Context context, String filename) {
      // Prefix plus "action.LOAD" gives exactly the LOAD action string matched in onHandleIntent.
      Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1606406369_3103882295_PlaylistManager.class);
      intent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);// 0 disables the age check
      return intent;
   }

   /**
    * Returns null unless the file was read, was not cancelled or failed, and is young enough. A
    * cancelled read leaves status at LOADING; a failed one is ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            // Taken before the read, so time spent reading does not add to the age.
            long loadCutoff = System.currentTimeMillis();
            this.loader.read(this, filename);
            if (!this.loader.isCancelled() && !this.loader.isFailed()) {
               long age = loadCutoff - this.loader.timestamp;
               // A timestamp in the future counts as stale too. Example: a file written 25 hours
               // before the cutoff with maxAge 86,400,000 gives age 90,000,000, which exceeds
               // maxAge, so the status becomes STALE and null is returned.
               if (maxAge > 0L && (age < 0L || age > maxAge)) {
                  this.setStatus(LoadStatus.STALE);
               } else {
                  // A playlist is built only for a fresh file, and AudioService hears of it before
                  // the caller broadcasts.
                  playlist = this.loader.createPlaylist(this);
                  this.setStatus(LoadStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (this.loader.isFailed()) {
               this.setStatus(LoadStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // Caught before IOException, its supertype, so a missing file reports NOT_FOUND rather
            // than ERROR_LOADING.
            this.setStatus(LoadStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(LoadStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename skips the write and falls through to
      // ERROR_SAVING.
      if (playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(LoadStatus.SAVING);
         // Stored in the shared field so CANCEL can reach the writer; onDestroy spares it because
         // the status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null) {
             return;
         }
         try {
            this.loader.write(this, filename);
            // SAVED is set only when write returns without an exception.
            this.setStatus(LoadStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      // Reached after bad input or an IOException during the write; the filename extra is added
      // only when it is not null.
      this.setStatus(LoadStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audioplayer_1606406369_3103882295_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.FILENAME", filename);
      this.localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * STATUS is always sent; the filename and playlist id extras are added only when they are not
    * null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(Audioplayer_1606406369_3103882295_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         broadcastIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      this.localBroadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Static so callers outside the service can query progress; UNKNOWN is returned when no status
    * has been stored yet.
    */
   static LoadStatus getStatus(ContextWrapper context) {
      LoadStatus status = LoadStatus.UNKNOWN;
      SharedPreferences prefs;
      prefs = context.getSharedPreferences("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.Audioplayer_1606406369_3103882295.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         // valueOf throws IllegalArgumentException if the stored name matches no constant.
         // Renaming a LoadStatus constant breaks reading an older stored value.
         status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
      }
      return status;
   }

   public static String getActionPrefix() {
      // Ends with a dot so "action.*" and "broadcast.*" suffixes append directly.
      return "com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.Audioplayer_1606406369_3103882295.PlaylistManager.";
   }

   /**
    * Field and preferences are updated together so the instance and the static readers agree.
    */
   private void setStatus(LoadStatus status) {
      this.status = status;
      this.saveStatusToPrefs("STATUS", status);
   }

   private void saveStatusToPrefs(String key, LoadStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi.Audioplayer_1606406369_3103882295.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a getStatus call made right after this returns sees
            // the new value.
            editor.commit();
         }
      }
   }

   static void setLoadedPlaylist(Playlist playlist) {
      // Not synchronized; written on the worker thread and read by other code through
      // getLoadedPlaylist.
      loadedPlaylist = playlist;
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }
}
