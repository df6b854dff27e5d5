/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread and reports each outcome through local broadcasts. The intent action picks the branch in
 * onHandleIntent: load publishes the read playlist as the static current playlist, expand builds a
 * full playlist from that current one plus four string-array resources and may save it, and save
 * writes the current playlist to a file. Each step records a PlaylistStatus in a volatile field
 * and in shared preferences, which the static helpers read. Cancel intents are intercepted in
 * onStartCommand instead of waiting in the queue.
 */
package com.mivorio.dev442089.app499692;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73336_PlaylistManager extends IntentService 
{
	// Constants
	public static String getActionPrefix()
	{
		return("com.mivorio.dev442089.app499692.Audio73336.PlaylistManager.");
	}
    private static final String ACTION_EXPAND = "com.mivorio.dev442089.app499692.Audio73336.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev442089.app499692.Audio73336.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev442089.app499692.Audio73336.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev442089.app499692.Audio73336.PlaylistManager.action.CANCEL";

    /**
     * Receivers filter on these actions; every broadcast sent here also adds CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev442089.app499692.Audio73336.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev442089.app499692.Audio73336.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev442089.app499692.Audio73336.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev442089.app499692.Audio73336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev442089.app499692.Audio73336.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app499692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS";

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist; an intent without this
     * extra would get the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio73336_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
    }
    /**
     * These read the persisted status, not the service field, so they work from any component
     * without a service instance and still report the last status written after the service has
     * stopped.
     */
    static boolean isExpanding(final ContextWrapper cw) 
    {
    	return(readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(final ContextWrapper cw) 
    {
    	final PlaylistStatus currentStatus = readStatus(cw);
    	return((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(final ContextWrapper cw) 
    {
    	final PlaylistStatus currentStatus = readStatus(cw);
    	return((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }
    /**
     * Must use the same preferences file and key as persistStatus. With nothing stored it returns
     * UNKNOWN; a stored name that is no longer a PlaylistStatus constant, for instance after a
     * rename, makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw)
    {
    	final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    	final SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev442089.app499692.Audio73336.PlaylistManager", MODE_PRIVATE);
    	return(((sp != null) && (sp.contains("STATUS")))
    			? PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
    			: defaultStatus);
    }
    
    // Fields
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;
	// Current playlist
	private static Playlist currentPlaylist;
	// Loader
	private volatile Playlist.PlaylistLoader loader;
	// Expander
	private volatile Playlist.PlaylistExpander expander;
	// Cancelled?
	private volatile boolean cancelled;
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Constructor
    public Audio73336_PlaylistManager()
    {
        // The name labels the worker thread on which IntentService runs onHandleIntent.
        super("Audio73336_PlaylistManager");
    }
    
    /**
     * Static so it outlives each service instance and can be read and replaced from other classes;
     * broadcastLoaded and broadcastExpanded set it, and it is the input to both the expand and
     * save actions.
     */
    static Playlist getCurrentPlaylist()
    {
    	return(Audio73336_PlaylistManager.currentPlaylist);
    }
	
    static void setCurrentPlaylist(final Playlist pCurrentPlaylist)
    {
    	Audio73336_PlaylistManager.currentPlaylist = pCurrentPlaylist;
    }
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	// The broadcast helpers depend on this, so they only work once onCreate has run.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }	

    @Override
    public void onDestroy() 
    {
    	// A running save is left to finish writing; otherwise a running or pending load is marked
    	// cancelled. An expansion is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING)
    	{
    		if (loader != null)
    		{
    	    	if (loader.isRunning() || loader.isPending())
    	    	{
    	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    	}
    		}    		
    	}
    	if (expander != null)
    	{
        	if (expander.isRunning() || expander.isPending())
        	{
        		expander.cancel();
        	}
    	}
        super.onDestroy();
    }
 
    @Override
    protected void onHandleIntent(final Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if ((filename == null) || ("".equals(filename)))
            	{
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}            	
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel wins over the result: even a playlist that was read is reported as a
                // CANCELLED_LOADING error and not made current, though loadPlaylist has already
                // passed it to AudioService.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
                }
                else
                {
                	// broadcastLoaded also makes the playlist current; the not-loaded broadcast
                	// carries the status loadPlaylist left, telling receivers whether the file was
                	// stale, missing or unreadable.
                	if (loadedPlaylist != null)
                	{
                		broadcastLoaded(filename, loadedPlaylist);
                	}
                	else
                	{
            			broadcastNotLoaded(filename);
                	}
                	return;
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
            	// Expand needs a current playlist, so a load or setCurrentPlaylist must come
            	// first; otherwise it ends with ERROR_EXPANDING.
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist compactPlaylist = currentPlaylist;
                if (compactPlaylist == null)
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
    			Playlist fullPlaylist = null;
    			final String compactPlaylistID = compactPlaylist.id;
                final Resources res = getResources();
    			// Missing resource ids default to 0, which getStringArray cannot resolve, so
    			// callers must supply all four.
    			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saving needs the flag and a non-empty filename; a null filename still passes
    			// this test and is then rejected by savePlaylist with ERROR_SAVING.
    			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			
                if (cancelled)
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, compactPlaylist.id);
                	return;
                }
                else
                {
                	if (compactPlaylist != null)
                	{
            			if (res != null)
            			{
                			expander = new Playlist.PlaylistExpander(compactPlaylist.id, compactPlaylist.title);
                			if (expander != null)
                			{
                				final String[] files = res.getStringArray(filesResourceId);
                				final String[] titles = res.getStringArray(titlesResourceId);
                				final String[] descriptions = res.getStringArray(descriptionsResourceId);
                				final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                				expander.author = compactPlaylist.author;
                				expander.description = compactPlaylist.description;
                				expander.imageUrl = compactPlaylist.imageUrl;
                				expander.link = compactPlaylist.link;
                				expander.activityClassName = compactPlaylist.activityClassName;
                				// The list's details are copied from the compact playlist so the
                				// expanded one keeps them.
                				fullPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                			}
            			}
                	}
                }
                if ( (expander != null) && (expander.isCancelled()) ) // Expanding has been cancelled
                {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, compactPlaylistID);
                	return;
                }
                else
                {
                	// On success the status becomes EXPANDED, AudioService hears about the compact
                	// playlist, and broadcastExpanded makes the full playlist current; an optional
                	// save then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                	if (fullPlaylist != null)
                	{
                		setStatus(PlaylistStatus.EXPANDED);
                		AudioService.onPlaylistExpanded(compactPlaylist);
                		broadcastExpanded(fullPlaylist);

                		if (saveAfterExpanding) 
                		{
                			savePlaylist(fullPlaylist, filename);                   	                    	
                		}
                	}
                	else
                	{
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, compactPlaylistID);
                	}
                	return;
                }
            } 
            else if (ACTION_SAVE.equals(action))
            {     
            	// Saves whatever is current when this intent is handled; with no current playlist,
            	// savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);                   	                    	
            }
            else if (ACTION_CANCEL.equals(action))
            {     
            	// Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// This is called for every startService() call, before the intent is queued,
    	// so a cancel request takes effect right away instead of waiting in the queue.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    	{
			// The fields are volatile because this runs on the main thread while onHandleIntent
			// runs on the worker. The flag stops an expand that has not built its playlist yet and
			// makes a finishing load report cancelled.
			cancelled = true;
	    	if ((status != PlaylistStatus.SAVING) && (loader != null))
	    	{
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
	    	}
	    	if (expander != null)
	    	{
	    		expander.cancel();
	    	}
	    	// Stopping the service leads to onDestroy, which cancels once more; the cancel intent
	    	// itself still goes to super and is queued, where onHandleIntent ignores it.
	    	stopSelf();
    	}
    	return (super.onStartCommand(intent, flags, startId));
    }
    
    private Playlist loadPlaylist(final String pFilename, final long maxAgeMillisecs)
    {
		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (loader == null)
		{
			return(loadedPlaylist);
		}
		else
		{
			try
			{
				// The time is taken before open so the age is measured from the start of the
				// request, not from the end of opening.
				final long currentTimeMillisecs = System.currentTimeMillis();
				loader.open(this, pFilename);
	            // Cancelled or failed opens return null without changing the status, so it stays
	            // LOADING unless the caller then sees a cancel.
	            if (loader.isCancelled() || loader.isFailed())
	            {
	            	return(loadedPlaylist);
	            }
	            else
	            {
	        		final long timestampMillisecs = loader.timestamp;
	        		final long ageMillisecs = currentTimeMillisecs - timestampMillisecs; 
	        		// Example: with the one-day limit of 86,400,000 ms, a file stamped two days
	        		// ago is 172,800,000 ms old and is STALE; a future timestamp gives a negative
	        		// age and is STALE too; a limit of 0 or less accepts any age.
	        		if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) // Playlist too old
	        		{
	                	setStatus(PlaylistStatus.STALE);
	        			return(loadedPlaylist);
	        		}
	            }
	            // FRESH is set even if read returns null, in which case the caller broadcasts
	            // not-loaded.
	            loadedPlaylist = loader.read(this);
	            setStatus(PlaylistStatus.FRESH);
	            AudioService.onPlaylistLoaded(loadedPlaylist);
	    		return(loadedPlaylist);
			}
			catch (FileNotFoundException fnfe)
			{
	    		// FileNotFoundException is a subclass of IOException, so this catch must stay
	    		// before the general one or the code will not compile.
	    		setStatus(PlaylistStatus.NOT_FOUND);
				return (loadedPlaylist);
			}
			catch (IOException e)
			{
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
				return (loadedPlaylist);
			}
		}
    }
    
    private void savePlaylist(final Playlist playlistToSave, final String filename)
    {
    	if ((playlistToSave == null) || (filename == null) || ("".equals(filename)))    	
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	else
    	{
    		// Set again because after an expansion the status is EXPANDED, and onDestroy and
    		// onStartCommand rely on SAVING to spare this loader.
    		setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; a cancel or onDestroy during saving sees SAVING and leaves
            // this saving loader to finish.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) 
            {
            	return;
            }
            try 
            {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
			}
    	}
    }

    /**
     * The field serves broadcasts and cancel decisions within this instance; the persisted copy
     * serves the static readers.
     */
    private void setStatus(final PlaylistStatus status)
    {
    	this.status = status;
    	persistStatus("STATUS", status);
    }
    
    private void persistStatus(final String key, final PlaylistStatus status)
    {
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev442089.app499692.Audio73336.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus made after this returns sees the
				// new value.
				editor.commit();
			}
		}    	
    }
    
    private void broadcastError(final String filename, final String playlistID)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);	
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before the call is the error's reason, so callers set the status
        // first and then broadcast.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);        
    }
    
    private void broadcastLoaded(final String filename, final Playlist loadedPlaylist)
    {
        if (loadedPlaylist != null)
        {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);	
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers that call getCurrentPlaylist see the new playlist.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    private void broadcastNotLoaded(final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);	
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(final Playlist fullPlaylist)
    {
        if (fullPlaylist != null)
        {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);	
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as in broadcastLoaded: the full playlist is current before receivers hear
            // of it.
            currentPlaylist = fullPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fullPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);            		
        }
    }
    
    /**
     * Carries only the filename; receivers learn of success from the action alone.
     */
    private void broadcastSaved(final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);	
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
