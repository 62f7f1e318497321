package com.qualaro.alsharaoui;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * An {@link android.app.IntentService IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 * <p>
 * It accepts intents containing requests to load, save or expand a playlist, and a cancel
 * request that stops a running load or expansion.
 * </p>
 * When a playlist is loaded or expanded, the manager keeps it as the current
 * {@link Playlist Playlist}. It can be retrieved at any time by calling
 * {@link #getCurrentPlaylist}. <br />
 * Results (playlist loaded, not loaded, expanded, saved or an error) are sent as broadcasts
 * through a {@link LocalBroadcastManager}.<br />
 * Helper methods are available for determining the current {@link PlaylistStatus status}:
 * <ul>
 * <li>{@link #getStatus}</li>
 * <li>{@link #isLoadingOrExpanding}</li>
 * <li>{@link #isSavingOrExpanding}</li>
 * <li>{@link #isExpanding}</li>
 * </ul>
 * 
 */
public class Audio159150_PlaylistManager extends IntentService {
	/*
	 * Static fields
	 */
	/**
	 * The current {@link Playlist Playlist} instance, if one has been loaded or expanded.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Sends the result broadcasts within this process.
	 */
	private LocalBroadcastManager broadcastManager;

	/*
	 * Instance fields
	 */
	// Loading, cancelling and expanding
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Never reset, so once set it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * 
	 * Create an Intent for loading the playlist, without a limit on its age.
	 * 
	 * @param context
	 * @param fileName
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 disables the age check. An intent without this extra gets the 24-hour
		// default in onHandleIntent.
		final Intent intent = new Intent(
				"com.qualaro.alsharaoui.Audio159150.PlaylistManager.action.LOAD",
				null, context, Audio159150_PlaylistManager.class);
		intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILENAME",
				fileName);
		intent.putExtra(
				"com.qualaro.alsharaoui.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0l);
		return intent;
	}

	/** Creates an IntentService. */
	public Audio159150_PlaylistManager() {
		super("Audio159150_PlaylistManager");
	}

	/**
	 * Returns the prefix shared by the names of this service's actions and broadcasts.
	 * 
	 * @return The prefix.
	 */
	public static String getActionPrefix() {
		// Action and broadcast names start with this prefix. Extra keys use
		// "com.qualaro.alsharaoui.PlaylistManager.extra." instead, and the preferences file name
		// has no trailing dot.
		return "com.qualaro.alsharaoui.Audio159150.PlaylistManager.";
	}

	/**
	 * Save a value in preferences.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		// Get the service preferences, allowing write access.
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.qualaro.alsharaoui.Audio159150.PlaylistManager", Context.MODE_PRIVATE);
		// commit writes synchronously, so getStatus sees the value as soon as setStatus returns.
		if (null != prefs) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Return the saved status.
	 * 
	 * @param context
	 * @return the saved status, or {@link PlaylistStatus#UNKNOWN} if there is none
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// If there are no saved prefs then return the
		// default value.
		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.qualaro.alsharaoui.Audio159150.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws if the stored name is no longer a PlaylistStatus constant, e.g. after a
		// rename.
		if (null != prefs && prefs.contains("STATUS")) {
			// Try and get the saved value.
			val = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return val;
	}

	/**
	 * The field is set first because broadcasts read this.status right after this call.
	 */
	private void setStatus(PlaylistStatus status) {
		// Keep the status for the broadcasts.
		this.status = status;
		// Persist the status so that getStatus can read it.
		this.saveStatus("STATUS", status);
	}

	/**
	 * Test to see if the current status is loading or expanding.
	 * 
	 * @param context
	 * @return True if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the field, so callers outside the service see the
		// last value any instance wrote.
		final PlaylistStatus status = Audio159150_PlaylistManager
				.getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Test to see if the current status is saving or expanding.
	 * 
	 * @param context
	 * @return True if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Audio159150_PlaylistManager
				.getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Test to see if the current status is expanding.
	 * 
	 * @param context
	 * @return True if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio159150_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio159150_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Return the current {@link Playlist Playlist} instance.
	 * 
	 * @return the current {@link Playlist Playlist} instance, or null if
	 *         there is none
	 */
	static Playlist getCurrentPlaylist() {
		return Audio159150_PlaylistManager.currentPlaylist;
	}

	/**
	 * Try to load a playlist from a playlist file. Returns null if the load
	 * fails, is cancelled or the playlist is older than allowed.
	 * 
	 * @param fileName
	 * @param maxAgeMilliseconds
	 *            the maximum age, or 0 for no limit
	 * @return Playlist A newly created playlist is returned if the load
	 *         succeeds.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus playlistErrorStatus = null;
		// Load the playlist
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// Time is taken before the load, so age counts from the start of the request.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled load returns without a new status, so LOADING stays and onHandleIntent
				// reports the cancel; a failed one reports PLAYLIST_NOT_LOADED with ERROR_LOADING.
				if (playlistLoader.isCancelled()
						|| this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
					if (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Enforce a limit on how old the playlist is allowed to
				// be.
				final long age = currentTime - this.playlistLoader.timestamp;
				// A negative age, i.e. a timestamp in the future, also counts as stale. Example: a
				// limit of 86400000 ms (24 h) and a playlist 25 h old give STALE.
				if (0 < maxAgeMilliseconds
						&& (0 > age || age > maxAgeMilliseconds)) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist =
						new Playlist(this.playlistLoader, this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent makes this playlist current.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException must stay caught before IOException, its superclass.
				playlistErrorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlistErrorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Set error status
			this.setStatus(playlistErrorStatus);
		}
		return playlist;
	}

	/**
	 * Save the given {@link Playlist} instance to the file with the indicated name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty input fails before playlistLoader is replaced.
		if (null == playlist || null == fileName || "".equals(fileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fileName, null);
			return;
		}
		// indicate we're saving
		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistLoader means a later cancel or onDestroy acts on this save loader;
		// onDestroy skips the loader while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == playlistLoader) {
			return;
		}
		try {
			this.playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Override onCreate to make sure we get a LocalBroadcastManager.
	 * 
	 * @see android.app.IntentService#onCreate Audio159150_PlaylistManager.onCreate
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Overridden to stop any running playlist load or expansion.
	 * 
	 * @see android.app.IntentService#onDestroy Audio159150_PlaylistManager.onDestroy
	 */
	@Override
	public void onDestroy() {
		// Cancel a partially done load, but not while saving.
		if (this.status != PlaylistStatus.SAVING) {
			// Only a pending or running load is stopped, by setting its state to CANCELLED.
			if (null != this.playlistLoader
					&& ((this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING) || (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Stop a running expansion
		if (null != this.playlistExpander
				&& ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 
	 * Process an Intent containing a request for the manager to load, save or expand a playlist.
	 * Cancel requests are handled in {@link #onStartCommand}.
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (null == intent)
			return;

		final String action = intent.getAction();
		if ("com.qualaro.alsharaoui.Audio159150.PlaylistManager.action.LOAD".equals(action)) {
			// Load a playlist.
			this.setStatus(PlaylistStatus.LOADING);

			// Get the options.
			final String fileName =
					intent.getStringExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILENAME");
			// The fallback is 24 hours; createLoadIntent always sends 0.
			final long maxAgeMilliseconds =
					intent.getLongExtra(
									"com.qualaro.alsharaoui.PlaylistManager.extra.MAX_AGE_MILLISECS",
									DateUtils.DAY_IN_MILLIS);
			// Try and load the playlist.
			Playlist playlist = null;
			// An empty name reports ERROR_LOADING without creating a loader.
			if (null == fileName || "".equals(fileName)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(fileName, null);
				return;
			} else {
				playlist = this.loadPlaylist(fileName, maxAgeMilliseconds);
			}
			// Only broadcast loaded playlist if we did not receive a cancelling
			// request.
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(fileName, null);
			} else if ((null != this.playlistLoader && this.playlistLoader.isCancelled())
					|| (null != this.playlistExpander && this.playlistExpander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(fileName, null);
			} else if (null != playlist) {
				if (null != playlist) {
					// Get an intent for the broadcast.
					final Intent loaded =
							new Intent();
					// Set the action, used to uniquely identify the broadcast.
					loaded.setAction("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_LOADED");
					// Default category is required for messages to be received.
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Make the loaded playlist the current one
					Audio159150_PlaylistManager.currentPlaylist = playlist;
					// Pass the file name and the playlist id; receivers get the
					// playlist itself from getCurrentPlaylist.
					loaded.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILENAME", fileName);
					loaded.putExtra(
									"com.qualaro.alsharaoui.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
					// Send the broadcast
					this.broadcastManager.sendBroadcast(loaded);
				}
			} else {
				final Intent notLoaded =
						new Intent();
				notLoaded
						.setAction("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra(
								"com.qualaro.alsharaoui.PlaylistManager.extra.STATUS",
								this.status.name());
				notLoaded
						.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(notLoaded);
			}
		} else if ("com.qualaro.alsharaoui.Audio159150.PlaylistManager.action.EXPAND".equals(action)) {
			// Expand a playlist.
			this.setStatus(PlaylistStatus.EXPANDING);
			// Use the current playlist as the base.
			Playlist playlist = null;
			final Playlist base = Audio159150_PlaylistManager.currentPlaylist;
			// Check that there *is* a base.
			if (null != base) {
				String basePlaylistId = base.id;
				// Get the resource identifiers of the string arrays to be
				// added to the playlist.
				final int filesRID =
						intent.getIntExtra(
										"com.qualaro.alsharaoui.PlaylistManager.extra.FILES_RES_ID",
										0);
				final int titlesRID =
						intent.getIntExtra(
										"com.qualaro.alsharaoui.PlaylistManager.extra.TITLES_RES_ID",
										0);
				final int descriptionsRID =
						intent.getIntExtra(
										"com.qualaro.alsharaoui.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
										0);
				final int trackTypesRID =
						intent.getIntExtra(
										"com.qualaro.alsharaoui.PlaylistManager.extra.TRACK_TYPES_RES_ID",
										0);
				// Get whether the new playlist is to be saved or not
				final String selectedFilename =
						intent.getStringExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILENAME");
				// True only when the extra is true and the name is not "". A null name with the
				// extra set gives true, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpansion =
						"".equals(selectedFilename)
								|| !intent
										.getBooleanExtra(
												"com.qualaro.alsharaoui.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												false) ? false : true;
				// Don't allow expansion if cancelling
				if (this.cancelled) {
					// The playlist instance stays null
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Expansion errors pass the base playlist id and no file name.
					this.broadcastError(null, basePlaylistId);
					return;
				} else if (null != base) {
					// Build the expanded playlist from the base and the
					// resource arrays
					final Resources r = this.getResources();
					if (null != r) {
						this.playlistExpander =
								new Playlist.PlaylistExpander(
										base.id,
										base.name);
						if (null != this.playlistExpander) {
							// A missing resource extra gives id 0, and getStringArray throws
							// Resources.NotFoundException for it.
							final String[] files =
									r.getStringArray(filesRID);
							final String[] titles =
									r.getStringArray(titlesRID);
							final String[] descriptions =
									r.getStringArray(descriptionsRID);
							final String[] trackTypes =
									r.getStringArray(trackTypesRID);
							this.playlistExpander.title = base.title;
							this.playlistExpander.artwork = base.artwork;
							this.playlistExpander.description = base.description;
							this.playlistExpander.sourceUrl = base.sourceUrl;
							// The expanded playlist keeps the base's id, name and metadata copied
							// above.
							playlist =
									this.playlistExpander
											.expand(files, titles, descriptions,
													trackTypes).build();
						}
					}
				}
				// Report a cancelled expansion
				if ((null != this.playlistExpander && this.playlistExpander
						.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, basePlaylistId);
				} else {
					if (null != playlist) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, basePlaylistId);
						return;
					}
					if (null != playlist) {
						// Get an intent for the broadcast.
						final Intent expanded = new Intent();
						// Set the action, used to uniquely identify the
						// broadcast.
						expanded.setAction("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						// Default category is required for messages to be
						// received.
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Make the expanded playlist the current one
						Audio159150_PlaylistManager.currentPlaylist = playlist;
						// Pass data for processing in the response. In this
						// case just
						// the playlist id.
						expanded.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						// Send the broadcast
						this.broadcastManager.sendBroadcast(expanded);
					}
					// Save the expanded playlist if that was requested.
					if (saveAfterExpansion) {
						// Saving happens after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						this.savePlaylist(playlist, selectedFilename);
					}
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		} else if ("com.qualaro.alsharaoui.Audio159150.PlaylistManager.action.SAVE".equals(action)) {
			// Save a playlist.
			this.setStatus(PlaylistStatus.SAVING);
			// Get the options.
			final String fileName =
					intent.getStringExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILENAME");
			// With no current playlist this reports ERROR_SAVING.
			this.savePlaylist(Audio159150_PlaylistManager.currentPlaylist, fileName);
		} else if ("com.qualaro.alsharaoui.Audio159150.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive: sets the {@link #cancelled} flag, stops a
	 * running load or expansion and stops the service.
	 * 
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return the result of the superclass
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// running request is still in onHandleIntent. The CANCEL intent is still queued and does
		// nothing there.
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.qualaro.alsharaoui.Audio159150.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				// Clean up following cancellation.
				if (null != this.playlistLoader) {
					// Indicate that the loader is cancelling.
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				// Clean up after cancelling
				if (null != this.playlistExpander) {
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Notifications and Broadcasts
	 */
	/**
	 * Broadcast an error message.
	 * 
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Get an intent for the broadcast.
		final Intent intent = new Intent();
		// Set the action, used to uniquely identify the broadcast.
		intent.setAction("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.ERROR");
		// Default category is required for messages to be received.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Pass the status and, if known, the file name and playlist id.
		intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.STATUS", this.status.name());
		// Null values are left out, so receivers must handle missing extras.
		if (null != fileName) {
			intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILENAME", fileName);
		}
		if (null != playlistId) {
			intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Send the broadcast
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast a playlist save message.
	 * 
	 * @param fileName
	 */
	private void broadcastPlaylistSaved(String fileName) {
		// Get an intent for the broadcast.
		final Intent intent = new Intent();
		// Set the action, used to uniquely identify the broadcast.
		intent.setAction("com.qualaro.alsharaoui.Audio159150.PlaylistManager.broadcast.PLAYLIST_SAVED");
		// Default category is required for messages to be received.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Pass the file name of the saved playlist.
		intent.putExtra("com.qualaro.alsharaoui.PlaylistManager.extra.FILENAME", fileName);
		// Send the broadcast
		this.broadcastManager.sendBroadcast(intent);
	}

}
