/*
 * Keeps an in-memory audio cache store and runs downloads, saves and loads of that store by
 * starting the FileDownloader, AudioCacheSaver and AudioCacheLoader services. Three inner
 * receivers take those services' result broadcasts, update the store and send this service's own
 * AudioCache broadcasts. The fields savingFile and loadingFile block a second start for the same
 * file and let stale results be ignored. pendingFile links a save to a later load:
 * requestCacheFile saves the current file first, and the saver receiver then loads the pending
 * one. The store-facing methods hand work to the inner cache and return neutral defaults once
 * onDestroy has set it to null.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

//*******************************************************************
public class AudioCacheService extends Service implements AudioCacheStore {

	// ***************************************************************
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Each branch gives up when FROM_URI is null or empty, or is not already a key in the
		 * store, so downloads this service did not register never add or change entries.
		 */
		@Override
		public void onReceive(Context context,Intent intent) {

			// The labeled block lets any guard leave all the action checks with a single break.
			IntentCheck: {

				String action = intent.getAction();
				if ("com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
					String fromUri = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI");
					if (fromUri == null || fromUri.length() <= 0)
						break IntentCheck;
					if (!cache.contains(fromUri))
						break IntentCheck;
					String toPath = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.TO_PATH");
					// The status is set before the re-broadcast; the listener set on the store
					// sends STATUS_CHANGE for it as well.
					cache.setStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
					broadcastDownloading(fromUri,toPath);
				}
				if ("com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
					String fromUri = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI");
					if (fromUri == null || fromUri.length() <= 0)
						break IntentCheck;
					if (!cache.contains(fromUri))
						break IntentCheck;
					String toPath = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.TO_PATH");
					// Availability is marked before the DOWNLOADED status, so anything reacting to
					// that status already finds the item available.
					cache.setAvailable(fromUri,true);
					cache.setStatus(fromUri,CacheItem.CacheState.DOWNLOADED);
					// This is the autoplay flag downloadAudio handed to the downloader, passed
					// back here and forwarded unchanged.
					boolean autoplay = intent.getBooleanExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY",false);
					broadcastDownloaded(fromUri,toPath,autoplay);
				}
				else if ("com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.CANCELLED".equals(action)) {
					String fromUri = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI");
					if (fromUri == null || fromUri.length() <= 0)
						break IntentCheck;
					if (!cache.contains(fromUri))
						break IntentCheck;
					// A cancelled download only changes the item's status; no DOWNLOADED or
					// DOWNLOADING broadcast follows.
					cache.setStatus(fromUri,CacheItem.CacheState.CANCELLED);
				}
				else if ("com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.ERROR".equals(action)) {
					String fromUri = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI");
					if (fromUri == null || fromUri.length() <= 0)
						break IntentCheck;
					if (!cache.contains(fromUri))
						break IntentCheck;
					cache.setStatus(fromUri,CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.ERROR_MESSAGE");
					// A message from the downloader is sent in the FILE extra of this service's
					// ERROR broadcast; without one, broadcastError sends an empty FILE.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent( );
						errorIntent.setAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILE",errorMessage);
						sendBroadcast(errorIntent);
					}
					else
						broadcastError();
				}

			}

		}

	}
	/**
	 * Reacts only to results for the file named in savingFile. Saved, cancelled and error outcomes
	 * all clear the saving state and then start the pending load, which finishes the
	 * save-then-load sequence begun by requestCacheFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,Intent intent) {

			IntentCheck: {

				String action = intent.getAction();
				if ("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
					String fileName = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME");
					// Results for any other file name, such as an earlier save, are dropped so
					// they cannot clear the current save state.
					if (fileName == null || !fileName.equals(savingFile))
						break IntentCheck;
					Intent savedIntent = new Intent( );
					savedIntent.setAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME",fileName);
					sendBroadcast(savedIntent);
					saving = false;
					savingFile = "";
					// startLoad skips a file already named in loadingFile, and it clears
					// pendingFile only when the name matches. This line clears it in every case.
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
				else if ("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					String fileName = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME");
					if (fileName == null || !fileName.equals(savingFile))
						break IntentCheck;
					// Uses the same CANCELLED action as a cancelled load; clients tell the two
					// apart only by the FILENAME extra.
					broadcastCancelled(fileName);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
				else if ("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
					String fileName = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME");
					if (fileName == null || !fileName.equals(savingFile))
						break IntentCheck;
					// The error broadcast carries no file name, so clients cannot tell which save
					// failed.
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}

			}

		}

	}
	/**
	 * On LOADED, the whole store is replaced by the map the loader sent back. The status listener
	 * is installed on the new object so that status changes keep reaching broadcastStatusChange
	 * and the external listener.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context,Intent intent) {

			IntentCheck: {

				String action = intent.getAction();
				if ("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
					String fileName = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME");
					if (fileName == null || !fileName.equals(loadingFile))
						break IntentCheck;
					// Records which file the in-memory store came from; requestCacheFile and
					// onDestroy save back to this name.
					lastFileName = fileName;
					// Replaces the store outright, so entries added since the previous load are
					// dropped unless they were saved first.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUDIO_CACHE");
					// If the file just loaded was still waiting as pending, there is nothing left
					// to chain.
					if (fileName.equals(pendingFile))
						pendingFile = "";
					cache.setListener(new StatusListener( ) {

						@Override
						public void onStatusChanged(String uri,CacheItem.CacheState status) {
							broadcastStatusChange(uri,status);
							if (listener != null)
								listener.onStatusChanged(uri,status);
						}

					});
					broadcastFileLoaded(fileName);
					loading = false;
					loadingFile = "";
				}
				else if ("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					String fileName = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME");
					if (fileName == null || !fileName.equals(loadingFile))
						break IntentCheck;
					// Cancellation leaves the current store and lastFileName unchanged.
					broadcastCancelled(fileName);
					loading = false;
					loadingFile = "";
				}
				else if ("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
					String fileName = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME");
					if (fileName == null || !fileName.equals(loadingFile))
						break IntentCheck;
					// A failed load also keeps the current store; only the loading state is reset.
					broadcastError();
					loading = false;
					loadingFile = "";
				}

			}

		}

	}

	/**
	 * Each receiver field is null until onCreate registers it and again after onDestroy
	 * unregisters it.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Starts as a fresh map and is set to null in onDestroy, which is why every delegating method
	 * checks it.
	 */
	private AudioCacheStore cache = new AudioCacheMap( );
	/**
	 * Stays empty until a load succeeds; requestCacheFile treats empty as "no file loaded yet".
	 */
	private String lastFileName = "";
	/**
	 * A file to load once the current save has finished; empty means none.
	 */
	private String pendingFile = "";
	/**
	 * The file asked of the loader, or empty when idle; onCreate sets it to empty.
	 */
	private String loadingFile;
	private boolean loading;
	/**
	 * The file being saved, or empty when idle; it stops startSave from starting the same file
	 * twice.
	 */
	private String savingFile;
	private boolean saving;
	/**
	 * An outside listener set through setListener; it may be null and is checked before each call.
	 */
	private StatusListener listener;
	private final Handler handler = new Handler( );

	// **************************************************************
	@Override
	public IBinder onBind(Intent intent) {

		// Bound clients receive a ServiceBinder built around this service instance.
		return new ServiceBinder<AudioCacheService>(this);

	}

	// **************************************************************
	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true makes the system call onRebind when clients bind again.
		return true;

	}

	// **************************************************************
	@Override
	public void onCreate( ) {

		// A missing or shared EMPTY store is swapped for a fresh map, so later writes never land
		// in the shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap( );
		// Forwards every status change as a STATUS_CHANGE broadcast and to the outside listener,
		// if one is set.
		cache.setListener(new StatusListener( ) {

			@Override
			public void onStatusChanged(String uri,CacheItem.CacheState status) {
				broadcastStatusChange(uri,status);
				if (listener != null)
					listener.onStatusChanged(uri,status);
			}

		});
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.broadcast.ERROR");
			// The outgoing broadcasts add the same DEFAULT category, so they match filters built
			// this way.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver( );
			if (downloaderReceiver != null)
				registerLocalReceiver(downloaderReceiver,intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver( );
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver,intentFilter);
				// Save state is reset only when the receiver that will clear it is registered.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver( );
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver,intentFilter);
				loading = false;
				loadingFile = "";
			}
		}

	}

	/**
	 * On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from these
	 * receivers. onDestroy unregisters them with unregisterReceiver.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver,IntentFilter intentFilter) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver,intentFilter,Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver,intentFilter);

	}

	// **************************************************************
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {

		// The START action does nothing beyond getting the service created and running.
		String action = intent.getAction( );
		if (action.equals("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.START")) {
		}
		else {
			if (action.equals("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME");
				// A missing or empty FILENAME falls back to the fixed default cache file name, the
				// same one LOAD_CACHE uses.
				startSave(fileName == null || fileName.length( ) == 0 ? "com.nortetec.Sholawat.Nissa.Sabyan_cache.dat" : fileName);
			}
			else if (action.equals("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.LOAD_CACHE")) {
				String fileName = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME");
				startLoad(fileName == null || fileName.length( ) == 0 ? "com.nortetec.Sholawat.Nissa.Sabyan_cache.dat" : fileName);
			}
			else if (action.equals("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.SET_ITEM")) {
			}
			else if (action.equals("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.DOWNLOAD")) {
				String fromUri = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.OVERWRITE",false);
				boolean autoplay = intent.getBooleanExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY",false);
				downloadAudio(fromUri,overwrite,autoplay);
			}
			else if (action.equals("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.action.DELETE")) {
				String uri = intent.getStringExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI");
				deleteCachedFile(uri);
			}
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it unless new
		// intents arrive.
		return START_NOT_STICKY;

	}

	// **************************************************************
	@Override
	public void onDestroy( ) {

		// Receivers are removed first, so results of the final save below are not handled by this
		// instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFile lets the final startSave go ahead even if the same file was
			// mid-save.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Must run before cache is set to null, because startSave needs the store to put in the
		// intent. With an empty lastFileName, nothing is saved.
		startSave(lastFileName);
		if (cache != null)
			cache.setListener(null);
		// From here on, every delegate returns its default value and every start method is a
		// no-op.
		cache = null;

	}

	final void broadcastFileLoaded(String fileName) {

		Intent intent = new Intent( );
		intent.setAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME",fileName);
		sendBroadcast(intent);

	}

	/**
	 * Needs a non-empty name, a present store and a file not already being saved. The store is
	 * cast to AudioCacheMap to travel as a parcelable extra. The saving fields are set before the
	 * saver starts, so its result broadcast is matched.
	 */
	private void startSave(String fileName) {

		if (fileName != null && fileName.length( ) > 0 && cache != null && !fileName.equals(savingFile)) {
			Intent launchIntent = new Intent(this,AudioCacheSaver.class);
			launchIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUDIO_CACHE",(AudioCacheMap)cache);
			launchIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME",fileName);
			saving = true;
			savingFile = fileName;
			startService(launchIntent);
		}

	}

	//**************************************************************
	final void startLoad(String fileName) {

		// The loader gets only the file name; the loaded map comes back in the LOADED broadcast
		// that AudioCacheLoaderReceiver handles.
		if (fileName != null && fileName.length( ) > 0 && cache != null && !fileName.equals(loadingFile)) {
			Intent launchIntent = new Intent(this,AudioCacheLoader.class);
			launchIntent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME",fileName);
			loading = true;
			loadingFile = fileName;
			startService(launchIntent);
			if (fileName.equals(pendingFile))
				pendingFile = "";
		}

	}

	/**
	 * The status is sent as its enum constant name string in STATUS, with the uri in FILE.
	 */
	final void broadcastStatusChange(final String uri,final CacheItem.CacheState status) {

		Intent intent = new Intent( );
		intent.setAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.STATUS",status.name( ));
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILE",uri);
		sendBroadcast(intent);

	}

	final void broadcastDownloading(final String uri,final String toPath) {

		Intent intent = new Intent( );
		intent.setAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI",uri);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.TO_PATH",toPath);
		sendBroadcast(intent);

	}

	final void broadcastDownloaded(final String uri,final String toPath,final boolean autoplay) {

		Intent intent = new Intent( );
		intent.setAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI",uri);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.TO_PATH",toPath);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY",autoplay);
		sendBroadcast(intent);

	}

	//**************************************************************
	public final void requestCacheFile(String fileName) {

		// fileName must not be null. Example: with lastFileName "a.dat", a request for "b.dat"
		// sets pendingFile to "b.dat" and saves "a.dat". SAVED then starts the load of "b.dat",
		// and LOADED makes it lastFileName. A request for "a.dat" only clears pendingFile.
		if (fileName.length( ) > 0) {
			// No cache file has been loaded yet
			if (lastFileName == null || lastFileName.length( ) == 0) {
				// Start loading the requested file
				startLoad(fileName);
			}
			// If a new file is requested
			else if (!fileName.equals(lastFileName)) {
				// Set the pending file to the file requested
				pendingFile = fileName;
				// Save the current file off
				startSave(lastFileName);
			}
			else {
				// There is not a pending file
				pendingFile = "";
			}
		}

	}

	final void broadcastCancelled(String fileName) {

		Intent intent = new Intent( );
		intent.setAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILENAME",fileName);
		sendBroadcast(intent);

	}

	/**
	 * FILE is always the empty string here, unlike the downloader-error path, which puts a message
	 * in it.
	 */
	final void broadcastError( ) {

		Intent intent = new Intent( );
		intent.setAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILE","");
		sendBroadcast(intent);

	}

	/**
	 * Returns false for a null store, an empty uri or unavailable storage. Returns true when a
	 * cached copy is reused or a download is started. Completion arrives later through the
	 * downloader receiver.
	 */
	public final boolean downloadAudio(final String uri,final boolean overwrite,final boolean autoplay) {

		// Guard against conditions where we know we cannot do this
		if (cache == null || uri == null || uri.length( ) <= 0)
			return false;
		// If we are not overwriting files and this is already in cache and available
		if (!overwrite && cache.isCached(uri)) {
			// Get its path and check to see if it really exists
			String toPath = cache.getFilePath(uri);
			// If the recorded file is gone from disk, the method falls through and downloads it
			// again.
			if (new File(toPath).exists( )) {
				// Set its status and broadcast as such
				cache.setStatus(uri,CacheItem.CacheState.READY);
				broadcastAlreadyInCache(uri,toPath,autoplay);
				return true;
			}
		}
		if (!CacheSettings.isStorageAvailable( ))
			return false;
		// QUEUED marks the time before FILE_DOWNLOADER reports DOWNLOADING; cancelDownload does
		// nothing while an item is in this state.
		cache.setStatus(uri,CacheItem.CacheState.QUEUED);
		// Make sure the cache directory exists
		File directory = new File(cache.getCacheDirectory( ));
		// Creates any missing parent folders; an existing folder is left as it is.
		directory.mkdirs( );
		// Generate a full path for the file
		String toPath = cache.generatePath(uri);
		// Set this as the path of the file
		cache.setFilePath(uri,toPath);
		// Download the file
		Intent intent = new Intent(this,FileDownloader.class);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI",uri);
		// Reads back the path just stored, so the downloader writes to the path the store records.
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.TO_PATH",cache.getFilePath(uri));
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.ACCEPT_HEADER","audio/*");
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY",autoplay);
		// The downloader always gets OVERWRITE false; the overwrite argument only decides whether
		// the cached copy above is reused.
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.OVERWRITE",false);
		ArrayList<String> list = new ArrayList<String>( );
		list.add("text/html");
		intent.putStringArrayListExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.UNACCEPTABLE_MIME_TYPES",list);
		startService(intent);
		return true;

	}

	final void broadcastAlreadyInCache(final String uri,final String toPath,final boolean autoplay) {

		Intent intent = new Intent( );
		intent.setAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI",uri);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.TO_PATH",toPath);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.AUTOPLAY",autoplay);
		sendBroadcast(intent);

	}

	/**
	 * Only a DOWNLOADING item gets a CANCEL intent sent to FileDownloader; QUEUED and every other
	 * status return quietly. The outcome arrives as a CANCELLED broadcast.
	 */
	public final void cancelDownload(final String uri) {

		if (cache == null || uri == null || uri.length( ) <= 0)
			return;
		CacheItem.CacheState status = cache.getStatus(uri);
		// If the download has not started yet
		if (status == CacheItem.CacheState.QUEUED)
			return;
		if (status == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.nortetec.Sholawat.Nissa.Sabyan.FileDownloader.action.CANCEL",null,getApplicationContext( ),FileDownloader.class);
			intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI",uri);
			startService(intent);
		}

	}

	public final boolean deleteCachedFile(final String uri) {

		// Returns true once the uri is cached, even though deletion may finish later on the task
		// or be skipped for an empty path.
		if (cache == null || uri == null || uri.length( ) <= 0 || !CacheSettings.isStorageAvailable( ))
			return false;
		if (!cache.isCached(uri))
			return false;
		final String path = cache.getFilePath(uri);
		if (path != null && path.length( ) > 0) {
			if (new File(path).exists( )) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback( ) {

							@Override
							public void onDeleteResult(boolean success) {
								// The delegates, as cache is null once the service is destroyed.
								if (success) {
									// On success the item stays in the store, marked unavailable
									// with READY status, and DELETED reports the path removed.
									setAvailable(uri,false);
									setStatus(uri,CacheItem.CacheState.READY);
									broadcastDeleted(uri,path);
								}
								else
									broadcastUnableToDeleteFile(uri,path);
							}

						}
				).execute(path);
			}
			else {
				// The file is already gone, so the item is reset directly and no DELETED broadcast
				// is sent.
				cache.setAvailable(uri,false);
				cache.setStatus(uri,CacheItem.CacheState.READY);
			}
		}
		return true;

	}

	final void broadcastUnableToDeleteFile(final String uri,final String toPath) {

		Intent intent = new Intent( );
		intent.setAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The formatted message goes in ERROR_MESSAGE and the uri in FILE, unlike the downloader
		// error path, which puts the message in FILE.
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.ERROR_MESSAGE",getString(R.string.unable_to_delete_file,toPath));
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FILE",uri);
		sendBroadcast(intent);

	}

	final void broadcastDeleted(final String uri,final String toPath) {

		Intent intent = new Intent( );
		intent.setAction("com.nortetec.Sholawat.Nissa.Sabyan.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.FROM_URI",uri);
		intent.putExtra("com.nortetec.Sholawat.Nissa.Sabyan.extra.TO_PATH",toPath);
		sendBroadcast(intent);

	}

	// **************************************************************
	// **************************************************************
	@Override
	public final String getCacheDirectory( ) {

		// This delegate and the ones below pass through to the inner store. Once it is null they
		// return an empty string, an empty item, false, NONE, or do nothing.
		return cache != null ? cache.getCacheDirectory( ) : "";

	}

	// **************************************************************
	@Override
	public final CacheItem getItem(final String key) {

		return cache != null ? cache.getItem(key) : CacheItem.empty( );

	}

	// **************************************************************
	@Override
	public final boolean contains(final String key) {

		return cache != null ? cache.contains(key) : false;

	}

	// **************************************************************
	@Override
	public final boolean isCached(final String key) {

		return cache != null ? cache.isCached(key) : false;

	}

	// **************************************************************
	@Override
	public final void setAvailable(final String key,boolean isAvailable) {

		if (cache != null)
			cache.setAvailable(key,isAvailable);

	}

	// **************************************************************
	@Override
	public final void setProgress(final String key,final int progress) {

		if (cache != null)
			cache.setProgress(key,progress);

	}

	// **************************************************************
	@Override
	public final CacheItem.CacheState getStatus(final String key) {

		return cache != null ? cache.getStatus(key) : CacheItem.CacheState.NONE;

	}

	// **************************************************************
	@Override
	public final void setStatus(final String key,final CacheItem.CacheState status) {

		if (cache != null)
			cache.setStatus(key,status);

	}

	// **************************************************************
	@Override
	public final void setProgressStatus(final String key,final int progress,final CacheItem.CacheState status) {

		if (cache != null)
			cache.setProgressStatus(key,progress,status);

	}

	// **************************************************************
	@Override
	public final void setFilePath(final String key,final String filePath) {

		if (cache != null)
			cache.setFilePath(key,filePath);

	}

	// **************************************************************
	@Override
	public final String getFilePath(final String key) {

		return cache != null ? cache.getFilePath(key) : "";

	}

	// **************************************************************
	@Override
	public final String getAlias(final String key) {

		return cache != null ? cache.getAlias(key) : "";

	}

	// **************************************************************
	@Override
	public final String generatePath(final String key) {

		return cache != null ? cache.generatePath(key) : "";

	}

	// **************************************************************
	@Override
	public final void setListener(final AudioCacheStore.StatusListener l) {

		// Only stores the outside listener; the store keeps the service's own listener, which
		// forwards each change here.
		listener = l;

	}

}
