/*
 * Presents a playlist of audio tracks in a RecyclerView above a bar of music controls. Playback
 * runs through a bound AudioService and downloads through a bound AudioCacheService. The playlist
 * either comes back from Audio509762_PlaylistManager, which loads or expands it in the background
 * and answers with local broadcasts to PlaylistManagerReceiver, or is built at once from
 * string-array resources. onStart binds both services and registers three receivers, and onStop
 * undoes each of these, so the two must stay paired. Tone actions pass a write-settings then
 * storage permission chain, and track info flows from a progress dialog through a metadata task
 * into an info dialog.
 */
package com.melsaza.songs.devpersia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is itself the click listener for the control buttons and both adapter listeners, so
 * onClick, onItemClick and onCreateItemContextMenu all receive their events here;
 * refreshPlaylistAdapter passes this activity for both adapter listener arguments when it first
 * creates the adapter.
 */
public class Audio509762
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    @Override
    protected void setContentView()
    {
        // Supplies the layout holding the music_controls stub, the recycler and the ad container
        // that onCreate looks up by id; any of those ids missing from audio_main makes the
        // matching findViewById calls return null.
        setContentView(com.melsaza.songs.devpersia.R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
    {
        // A swatch of -1 means none was extracted, so the controls keep their layout background;
        // otherwise the controls bar is painted with the swatch. applyThemeColors runs in both
        // cases and itself falls back to the toolbar theme when foregroundColor is -1.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(com.melsaza.songs.devpersia.R.id.music_controls);
            if (llMusicControls != null)
            {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    private static boolean firstLaunch = true;
    /**
     * Index of this class in the activity_000_classes array, found in onCreate by comparing full
     * class names; it stays -1 when no entry matches, and it is passed to ActivityNames.getTitle
     * to build the fallback share text.
     */
    int activityIndex = -1;
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It survives
     * recreation through the StatusText key, and several paths compare it with the no_track string
     * to decide whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, not on disconnect
     * or onStop, so the code checks it for null, directly or through isPlayingCurrentPlaylist,
     * before use instead of relying on serviceBound.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass reconciling cache records with files and the player; a new one is started on
     * each cache connection and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    // For Track Info dialog.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures
     * it while the dialog shows, onCreate restores it, onPrepareDialog reapplies it, and
     * showTrackInfo resets it to 0 for fresh info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 shows. onSaveInstanceState stores
     * it as a parcelable, and onCreate treats a restored item as pending info, which makes
     * onCreate pass a maximum age of 0 instead of a day to the playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata task started by onPrepareDialog for dialog 3. It is cancelled when that dialog is
     * cancelled and in onDestroy, and nulled by showTrackInfo once results arrive or when opening
     * an asset fails.
     */
    MetadataTask trackInfoTask;
    /**
     * Stream URL compared by isNewHtml: when a live stream's uri equals it, onPrepareDialog shows
     * empty Shoutcast info instead of starting a UrlMetadataTask. It is restored in onCreate and
     * saved in onSaveInstanceState; being volatile, a write on any thread is visible to later
     * reads on the UI thread.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * True between a cache connection and either a disconnect or onStop; onStart binds the cache
     * service only while it is false.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when Playlist.isExpandable reported that the playlist goes through the playlist
     * manager; it then drives loading in onCreate, refreshing in onRestart and saving in onStop,
     * and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the service are present, under
     * the same rule as autoPlayTrack, which takes precedence; it is cleared after one attempt
     * whether or not a track started.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null before onCreateOptionsMenu runs or when the refresh action was
     * removed, in which case showRefreshIndicator only records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved so the request also survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable, and
     * otherwise onCreateOptionsMenu removes the item and leaves refreshMenuItem null.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until dialog 2 is closed with OK or cancelled; onSaveInstanceState
     * records it together with the dialog's scroll offset so the dialog can be refilled after
     * recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi metadataLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tone request waiting on a permission: type 1 is ringtone, 2 notification and 3 alarm, and
     * the type also serves as the request code handed to requestPermissions. Both fields are -1
     * when nothing waits, and they are reset after every result, refusal or cancel.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so showToast replaces the text of a toast still on
     * screen rather than queuing another behind it.
     */
    private Toast toast = null;
    /**
     * Starting value; applyThemeColors replaces it from the swatch text color or the toolbar
     * theme's foreground whenever either is available.
     */
    private int accentColor = -536870913;
    /**
     * Replaced on every applyThemeColors call, first by the accent color and then, when a toolbar
     * theme exists, by a color derived from that theme and the accent.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set on connection and serviceBinding whenever bindService is called. onStart
     * binds only when both are false, and onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the tone and share context-menu entries; each is checked both when the menu is
     * built and again when an entry is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility phase of the current-time view while blinking; the blink runnable flips it on
     * each run.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread whatever thread posts them; showTrackInfo and the error paths in
     * onPrepareDialog rely on this.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once by
     * refreshPlaylistAdapter or onServiceConnected, whichever first finds both playlist and
     * service present, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes the blink for a
     * track paused on this playlist, reconciles the activity's playlist with the service's, runs
     * any pending auto-play, and updates both mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service instance is read from the binder's serviceReference; the steps below
            // check audioService for null before touching the playlists.
            LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first reflect the service
            // exactly as it stands.
            updateSeekBar();
            // A track paused on this playlist restarts the blinking time display that a Paused
            // broadcast would start while the activity is visible.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.State.Paused)
                {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives the activity's playlist; retryCount is reset and
                // auto-start turned off with each handover here.
                if (servicePlaylist == null || servicePlaylist.getCount() == 0)
                {
                    // The service's playlist is empty, so populate it with the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // A matching service playlist is adopted as the activity's own instance and
                    // handed to the adapter, so both sides then read one object's current index
                    // and state. A non-empty service playlist that does not match is left alone.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // refreshPlaylistAdapter() is called when expansion or load completes. As there,
                // auto-play starts only when the service is stopped, or paused on a different
                // playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // autoPlayTrack wins over autoPlayPending, and both are cleared whether or not a
                // track started. Example: launched with AutoPlayTrack 3 while the service is
                // playing another playlist, mayAutoPlay is false, nothing starts, and
                // autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators read the saved preferences first, falling back to the playlist or the
            // service only when no preferences are available.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; serviceBinding keeps its value, and onStop still
            // unbinds because it checks both flags.
            serviceBound = false;
        }
    }; // ServiceConnection serviceConnection

    /**
     * Connection to AudioCacheService. On connect it makes the service work on the persistent
     * cache file, asks AudioCacheLoader to merge and delete an older per-activity cache file, and
     * starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            LocalBinder localBinder = (LocalBinder) binder;
            cacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheBound = true;
            AudioCacheService service = cacheService;
            String persistentCacheName = "audio_cache.dat";
            if (persistentCacheName.length() > 0)
            {
                // A service holding a cache from another named file registers and saves that cache
                // under its own name before switching; a cache with no file name switches with
                // true; a service without any cache switches with false.
                if (service.cache != null)
                {
                    if (!persistentCacheName.equals(service.currentFile))
                    {
                        if (service.currentFile == null || service.currentFile.length() <= 0)
                        {
                            service.switchCache(persistentCacheName, true);
                        }
                        else
                        {
                            // Merge the current cache into the persistent one.
                            AudioCacheService.registerCache(service.currentFile, service.cache);
                            service.saveCurrent(service.currentFile);
                            service.switchCache(persistentCacheName, false);
                        }
                    }
                }
                else
                {
                    service.switchCache(persistentCacheName, false);
                }
            }
            // Maybe load non-persistent old cache
            String cacheFilename = "Audio509762_cache.dat";
            if (cacheFilename.length() > 0)
            {
                // The old file is requested only when the service has not recorded it as not found
                // and is not already using it; the loader is started through the service with
                // MERGE_AND_DELETE set to true.
                if (!AudioCacheService.wasNotFound(service, cacheFilename))
                {
                    if (!cacheFilename.equals(service.currentFile))
                    {
                        Intent intent = new Intent(service, AudioCacheLoader.class);
                        intent.putExtra("com.melsaza.songs.devpersia.extra.FILENAME", cacheFilename);
                        intent.putExtra("com.melsaza.songs.devpersia.extra.MERGE_AND_DELETE", true);
                        service.startService(intent);
                    }
                }
            }
            // Square the cache records with the files and the player once the cache is bound.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio509762.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // metadataLoader is dropped together with the cache binding.
            metadataLoader = null;
        }
    }; // ServiceConnection cacheServiceConnection

    /**
     * Blinker for the paused state: startBlinking posts its blinkTask after the blinker's delay,
     * and stopBlinking stops it and forces the time visible again. The runnable here only flips
     * the time view's visibility.
     */
    private DelayedBlinker blinker = new DelayedBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Toggle the time display to make it blink.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second. It re-posts itself only while the service reports
     * playing, so pausing or stopping ends the loop, and updateSeekBar starts it again. A position
     * of -1 is passed to the bar as is and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int progress = audioService.getCurrentPosition();
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    }; // Runnable progressUpdater

    /**
     * Builds share text for an item. Example: title Song, album A, no artist and year 1999 gives
     * Song (A, 1999), and a remote item then gets a space and its uri appended. A titled item
     * without metadata keeps its bare title; an untitled item falls back to its uri alone, and a
     * null item or one with neither leaves the inner text empty. The result always passes through
     * the listening_to resource format.
     */
    private String listeningToText(AudioItem item)
    {
        String listeningTo = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Append the available metadata fields in parentheses.
                    trackTitle = trackTitle + " (";
                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                        {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                listeningTo = trackTitle;
            }
            else
            {
                // Track has no title.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    // Show just the URL
                    listeningTo = item.uri;
                }
            }
        }
        return getString(com.melsaza.songs.devpersia.R.string.listening_to, listeningTo);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog
     * first when the platform says one is due, or, when already granted, sets the tone at once.
     * The type doubles as the request code, and onRequestPermissionsResult finishes a granted
     * request.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingRequestType = type;
        pendingTrackIndex = index;
        // Setting a tone also requires permission to write external storage. Check for this first.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
        {
            // Need to request permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Additional rationale should be displayed.
                showConfirmDialog(getString(com.melsaza.songs.devpersia.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, so
                                    // onRequestPermissionsResult can tell ringtone, notification
                                    // and alarm requests apart.
                                    ActivityCompat.requestPermissions( Audio509762.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestType );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // User chose to cancel, so do nothing.
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // User chose to cancel, so do nothing.
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // Request the permission directly.
                ActivityCompat.requestPermissions( Audio509762.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
            }
        }
        else
        {
            // Permission has already been granted.
            switch (type)
            {
                // Request types map to tone types 1, 2 and 4: alarm is type 3 as a request but 4
                // for setAsRingtone and getRingtoneTypeName.
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
                default:
                    break;
            }
            // Cleared once handled so a later permission result cannot act on this request again.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing the given maximum age;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter
     * triggering expandPlaylist.
     */
    private void loadPlaylistService(long maxAgeMillis)
    {
        Intent intent = new Intent("com.melsaza.songs.devpersia.Audio509762.PlaylistManager.action.LOAD", null,
                this, Audio509762_PlaylistManager.class);
        intent.putExtra("com.melsaza.songs.devpersia.PlaylistManager.extra.FILENAME",
                "Audio509762_playlist.json");
        intent.putExtra("com.melsaza.songs.devpersia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields that onPrepareDialog shows. Null metadata or the
     * ShoutcastInfo.empty() instance, compared by reference, gives only the item title and an
     * empty Shoutcast section. Otherwise a non-empty song title follows a blank line and five
     * status lines are built. Artist, album and year are always reset to empty, so dialog 2 hides
     * those rows after any fetch.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo metadata)
    {
        String shoutcastInfo = "";
        if (metadata == null || metadata == ShoutcastInfo.empty())
        {
            // Empty metadata - just use item title.
            trackInfoTitle = item.title;
        }
        else
        {
            // Metadata is valid. Prepare shoutcast info
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // A streamStatus of 0 reads as offline and any other value as online.
            shoutcastInfo = getString(metadata.streamStatus != 0
                    ? com.melsaza.songs.devpersia.R.string.metadata_status_online
                    : com.melsaza.songs.devpersia.R.string.metadata_status_offline) + lineSeparator;
            shoutcastInfo += getString(com.melsaza.songs.devpersia.R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
            shoutcastInfo += getString(com.melsaza.songs.devpersia.R.string.metadata_peak_listeners,
                    metadata.peakListeners) + lineSeparator;
            shoutcastInfo += getString(com.melsaza.songs.devpersia.R.string.metadata_max_listeners,
                    metadata.maxListeners) + lineSeparator;
            shoutcastInfo += getString(com.melsaza.songs.devpersia.R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a track-info fetch. It clears the task and pending item at once, then on the UI
     * thread removes progress dialog 3 so it is rebuilt next time, fills the fields, resets the
     * scroll offset, and shows dialog 2, whose onPrepareDialog renders them.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        // UI update must be run on the UI thread.
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info callbacks clear the finished task and its pending item, and reset the
     * dialog's scroll position, as showTrackInfo does.
     */
    static void clearTrackInfoTask(Audio509762 activity)
    {
        activity.trackInfoTask = null;
    }

    static void clearPendingTrackItem(Audio509762 activity)
    {
        activity.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Audio509762 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Updates the "toggle shuffle" button to reflect the current shuffle mode.
     *
     * @param shuffleMode one of the Playlist.ShuffleMode enum values.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.melsaza.songs.devpersia.R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
            	case SHUFFLE:
            		shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            		break;
            	case SEQUENTIAL:
            	default:
            		shuffleIndicator.setImageDrawable(getResources().getDrawable(com.melsaza.songs.devpersia.R.drawable.ic_shuffle_black_24dp));
            		shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            		break;
            }
        }
    }

    /**
     * Sets the playlists into a new shuffle mode.
     *
     * @param shuffleMode one of the Playlist.ShuffleMode enum values
     * @param toastMessage if non-null and non-empty, the string is shown in a Toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Applies the mode to the activity's playlist and then to the service's. When shuffling,
        // the service copies the activity's order if the sizes agree or its list is empty, and
        // shuffles on its own otherwise: with 10 shuffled entries and 10 service items the order
        // is copied, with 12 items it is reshuffled. The mode is then stored under PLAYLIST_MODE,
        // which loadShuffleModePref reads back.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean copiedPlaylist = false;
                if (playlist != null)
                {
                    if (playlist.shuffleOrder != null)
                    {
                        if (servicePlaylist.items == null
                                || servicePlaylist.items.size() == 0
                                || playlist.shuffleOrder.size() == servicePlaylist.items.size())
                        {
                            // A fresh ArrayList, so later changes to one playlist's order list do
                            // not alter the other's.
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            copiedPlaylist = true;
                        }
                    }
                }
                // If the two play lists have the same size, reuse the shuffle order; otherwise shuffle anew.
                if (!copiedPlaylist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so the stored mode is in place for the next
                // getShuffleModeOrDefault call.
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the "toggle repeat" button to reflect the current repeat mode.
     *
     * @param repeatMode one of the Playlist.RepeatMode enum values.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK and ALL_TRACKS both end with the accent tint and differ only in icon; OFF and
        // any other value use the plain repeat icon with the secondary tint.
        ImageView repeatIndicator = (ImageView) findViewById(com.melsaza.songs.devpersia.R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(com.melsaza.songs.devpersia.R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(com.melsaza.songs.devpersia.R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.melsaza.songs.devpersia.R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(com.melsaza.songs.devpersia.R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the audioService into a new repeat mode.
     *
     * @param repeatMode one of the Playlist.RepeatMode enum values
     * @param toastMessage if non-null and non-empty, the string is shown in a Toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Pushes the mode to the service and the activity's playlist, skipping whichever is null,
        // then updates the indicator and stores the mode under REPEAT_MODE for loadRepeatModePref.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing with back goes to cancelListener instead.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okCancelClickListener)
            .setNegativeButton(android.R.string.cancel, okCancelClickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service counts only when it plays this activity's playlist, so playback of
        // another playlist leaves the play button showing. Both buttons are looked up lazily and
        // cached in fields.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(com.melsaza.songs.devpersia.R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(com.melsaza.songs.devpersia.R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean isCachedFile(String fileName)
    {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for that name; CacheSyncTask calls this from its background thread.
        return (cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists());
    }

    private boolean isNewHtml(String url)
    {
        // False for a null url or one equal to lastBadHtml; onPrepareDialog uses it to choose
        // between fetching stream metadata and showing empty info.
        return (url != null && ! url.equals(lastBadHtml));
    }

    private void requestWriteSettingsPermission(int requestType, int index)
    {
        // Records the request, then offers the system write-settings screen for this package under
        // request code 50; onActivityResult continues into requestStoragePermission when the
        // permission was granted there.
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(com.melsaza.songs.devpersia.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.melsaza.songs.devpersia"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            // User chose to cancel
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // User chose to cancel
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void mergePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded or expanded playlist to the service while keeping its current
        // track. Different references with equal fields count as no difference. If they differ and
        // the service's playlist does not match the new one, the method returns without touching
        // the service. Otherwise the current track is located in the new list, the service's
        // player state is copied onto it, and it is installed with retryCount reset. With no
        // service playlist the new list is installed directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                boolean diff = (playlist != servicePlaylist);
                if (diff)
                {
                    // Are "servicePlaylist" and "playlist" equal but for references? Then ignore this.
                    if (playlist != null
                            && ObjectUtils.areEqual(servicePlaylist.name, playlist.name)
                            && ObjectUtils.areEqual(servicePlaylist.id, playlist.id)
                            && ObjectUtils.areEqual(servicePlaylist.className, playlist.className)
                            && ObjectUtils.areEqual(servicePlaylist.folder, playlist.folder)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            && ObjectUtils.areEqual(servicePlaylist.loadMode, playlist.loadMode)
                            && ObjectUtils.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)
                            && ObjectUtils.areEqual(servicePlaylist.modifiedTime, playlist.modifiedTime)
                            && ObjectUtils.areEqual(servicePlaylist.items, playlist.items)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder))
                    {
                        diff = false;
                    }
                }
                if (diff)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // A track may be playing.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the item at it is the item the
                    // service is playing; otherwise that item is searched for, first with equals
                    // and then by a case-insensitive uri. Example: the playing item moved from
                    // index 2 to 5 in the new list, so the search yields 5.
                    if (currentTrackIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        // Look up the service's current track in the new playlist.
                        AudioItem item = audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (item != null)
                        {
                            // First, look for an exact match.
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (item.equals(newPlaylist.items.get(i)))
                                    {
                                        currentTrackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentTrackIndex == -1)
                            {
                                // No exact match. Look for an item with the same URI.
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            currentTrackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index the new playlist rejects, including -1 when nothing was found,
                    // leaves its current index as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Persist the old state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String s)
    {
        // Null or empty text shows nothing.
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int swatchTextColor)
    {
        // Apply theme-dependent colors to the UI
        if (swatchTextColor != -1)
        {
            accentColor = swatchTextColor;
        }
        else
        {
            // Use fallback color.
            int themeIndex = ThemeUtils.resolveResourceId(this, com.melsaza.songs.devpersia.R.attr.toolbar_theme);
            if (themeIndex != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeIndex));
            }
        }
        // Set default secondary color
        secondaryColor = accentColor;
        // Derive a secondary color that works with the selected accentColor
        int themeIndex = ThemeUtils.resolveResourceId(this, com.melsaza.songs.devpersia.R.attr.toolbar_theme);
        if (themeIndex != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeIndex), accentColor);
        }
        ImageView playImageView = (ImageView) findViewById(com.melsaza.songs.devpersia.R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(com.melsaza.songs.devpersia.R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(com.melsaza.songs.devpersia.R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(com.melsaza.songs.devpersia.R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(com.melsaza.songs.devpersia.R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(com.melsaza.songs.devpersia.R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Secondary color is used for shuffle and repeat indicators.
        ImageView shuffleView = (ImageView) findViewById(com.melsaza.songs.devpersia.R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(com.melsaza.songs.devpersia.R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(com.melsaza.songs.devpersia.R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Validates in order before handing the job to SetRingtoneService: external storage mounted, a
     * playlist, a valid index, and a track that is not a live stream. Ringtones, type 1,
     * additionally require telephony, while notification and alarm skip that check. Each failure
     * shows a long toast naming the reason. type must be 1, 2 or 4, because getRingtoneTypeName
     * throws for other values.
     */
    private void setAsRingtone(int itemIndex, int type)
    {
        // External storage is needed to set a tone.
        if (!isExternalStorageMounted())
        {
            // Show warning and exit.
            Toast.makeText(this,
                    getString(com.melsaza.songs.devpersia.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Check if we have a playlist and a selected item
        if (playlist == null)
        {
            Toast.makeText(this, com.melsaza.songs.devpersia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex))
        {
            item = playlist.getItem(itemIndex);
        }
        if (item == null)
        {
            Toast.makeText(this, com.melsaza.songs.devpersia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(com.melsaza.songs.devpersia.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (hasTelephony() || type != 1)
            {
            Intent intent = new Intent(Audio509762.this, SetRingtoneService.class);
            intent.putExtra("com.melsaza.songs.devpersia.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.melsaza.songs.devpersia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.melsaza.songs.devpersia.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, com.melsaza.songs.devpersia.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(com.melsaza.songs.devpersia.R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    private void playTrack(int trackIndex)
    {
        // Sets the index on the activity's playlist, then takes the item from the adapter at the
        // same position; with no item nothing is sent, though the playlist index has already
        // moved. Otherwise the service gets the playlist and a play request for the index, and
        // when not yet bound the same intent also binds, after which onServiceConnected refreshes
        // the controls.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null)
        {
            // No track to play.
            return;
        }
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio509762.this, audioService.getClass());
            intent.putExtra("com.melsaza.songs.devpersia.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar replace the title with the
            // service's now-playing text once the player is prepared.
            trackTitleView = null;
            if (serviceBound)
            {
                updateSeekBar();
            }
            else
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(com.melsaza.songs.devpersia.R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type)
    {
        int stringId;
        // Maps tone types 1, 2 and 4 to their display names; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case 1:
                stringId = com.melsaza.songs.devpersia.R.string.ringtone;
                break;
            case 2:
                stringId = com.melsaza.songs.devpersia.R.string.notification_sound;
                break;
            case 4:
                stringId = com.melsaza.songs.devpersia.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // compared later.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(com.melsaza.songs.devpersia.R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist()
    {
        // Requests a fresh expansion from the playlist manager. A playlist shell carrying this
        // activity's name, modes and class is registered as the manager's current playlist, and
        // the four track arrays are passed as resource ids with a request to save afterwards. The
        // local playlist shadows the field, so the activity keeps its old list until
        // PLAYLIST_EXPANDED arrives, with the refresh indicator showing meanwhile.
        Intent intent = new Intent("com.melsaza.songs.devpersia.Audio509762.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio509762_PlaylistManager.class);
        // Build the playlist to be expanded.
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.name = "Audio509762/playlist_0";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.className = getClass().getName();
        Playlist playlist = expander.build();
        Audio509762_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.melsaza.songs.devpersia.PlaylistManager.extra.FILES_RES_ID", com.melsaza.songs.devpersia.R.array.Audio509762_track_files);
        intent.putExtra("com.melsaza.songs.devpersia.PlaylistManager.extra.TITLES_RES_ID", com.melsaza.songs.devpersia.R.array.Audio509762_track_titles);
        intent.putExtra("com.melsaza.songs.devpersia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.melsaza.songs.devpersia.R.array.Audio509762_track_descriptions);
        intent.putExtra("com.melsaza.songs.devpersia.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.melsaza.songs.devpersia.R.array.Audio509762_track_types);

        intent.putExtra("com.melsaza.songs.devpersia.PlaylistManager.extra.FILENAME",
                "Audio509762_playlist.json");
        intent.putExtra("com.melsaza.songs.devpersia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    private void refreshPlaylistAdapter()
    {
        // Creates the adapter on first use or gives the existing one the current playlist, then
        // restores the saved scroll position. Pending auto-play runs only with a service present;
        // otherwise the request stays for onServiceConnected. A track starts only when the service
        // is stopped, or paused on a different playlist.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // This is the first time the PlaylistAdapter is created.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored after every adapter update, so a reload returns to the
        // row saved by saveListPosition.
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named file, so any activity using the same name
        // shares them; the list position uses the activity's own getPreferences file instead.
        return getSharedPreferences("com.melsaza.songs.devpersia.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeOrDefault()
    {
        // Because loadRepeatModePref returns OFF for a missing key whenever preferences exist, the
        // playlist and service fallbacks below run only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null)
        {
            // Fall back to the playlist, then the service, then the default.
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault()
    {
        // Same fallback order as getRepeatModeOrDefault, with SEQUENTIAL as the stored default, so
        // the fallbacks again run only without preferences.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null)
        {
            // Fall back to the playlist, then the service, then the default.
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // An absent key yields OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // An absent key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant
            // makes valueOf throw IllegalArgumentException.
            result = Playlist.ShuffleMode.valueOf( prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private void restoreListPosition()
    {
        // Reads the index written by saveListPosition from this activity's own preferences,
        // scrolling to 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    /**
     *  Saves the current position of the scrolling list.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // See if an item is completely visible.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1)
            {
                // No item completely visible, so use the first item.
                idx = 0;
            }
            // Save the scroll position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", idx);
                    // Also save the state of the player.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress()
    {
        // Puts the seek bar and the current time back to zero; the Stopped state uses it.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(com.melsaza.songs.devpersia.R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Compares playlists only and does not check whether anything is playing; controls,
        // receivers and menus use it to ignore a service busy with another playlist.
        boolean playing = audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
        return playing;
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 the write-settings permission is granted at install, so the runtime
        // check only runs on M and later.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony()
    {
        // Check for telephony support
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        // The running flag prevents posting the blink task a second time while one is already
        // scheduled.
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.blinkTask, blinker.delay);
                blinker.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Accepts only MEDIA_MOUNTED, not read-only media, unlike the storage check in
        // CacheSyncTask.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshIndicator()
    {
        // Expands the refresh item's action view when the menu exists; otherwise the request is
        // deferred through startProgressWhenReady.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIndicator()
    {
        // Collapses the action view if present and drops any deferred request either way.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar()
    {
        // Refreshes every control from the service. Without a service on this playlist the bar is
        // disabled and zeroed, the title shows no_track, blinking stops and the list redraws.
        // Otherwise, for a prepared player, maximum, position and both times come from the service
        // and the once-a-second updater is scheduled while playing; an unprepared player only
        // resets the progress. A new seek listener is installed on each call.
        seekBar = (SeekBar) findViewById(com.melsaza.songs.devpersia.R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || ! isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.melsaza.songs.devpersia.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, no text was set, or it
                    // still shows no_track, so other texts such as error messages remain.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.melsaza.songs.devpersia.R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar sbar, int progress, boolean userInput)
                    {
                        // Only user drags seek, and only during this playlist's playback; the time
                        // text still follows the thumb in both cases.
                        if (userInput && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist()
    {
        // Registers the current playlist with the manager and asks it to save to the same JSON
        // file that loading and expansion use.
        Intent intent = new Intent("com.melsaza.songs.devpersia.Audio509762.PlaylistManager.action.SAVE", null,
                this, Audio509762_PlaylistManager.class);
        intent.putExtra("com.melsaza.songs.devpersia.PlaylistManager.extra.FILENAME",
                "Audio509762_playlist.json");
        Audio509762_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking()
    {
        // Needs the time view to have been looked up; the view is made visible so a blink cannot
        // leave it hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menuContext, int position)
    {
        // Builds the per-track menu. Each entry's group says what to do and its item id is the
        // track position, which onContextItemSelected reads back as the index. Groups: 6 track
        // info, 1 ringtone (also needs telephony), 2 notification, 3 alarm, 4 share, then 11 to 19
        // for download and play, download, cancel, play, pause, stop, rewind and delete.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            // The playlist is missing or the index is not in the playlist. No action needed.
            return;
        }
        // Set the context menu header (title)
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menuContext.setHeaderTitle(item.title);
            menuContext.add(6, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_track_info);
        }
        else
        {
            menuContext.setHeaderTitle(com.melsaza.songs.devpersia.R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony())
        {
            menuContext.add(1, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menuContext.add(2, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menuContext.add(3, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menuContext.add(4, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_share);
        }
        // The cache and player entries (groups 11 to 19) where they apply to this track.
        if (item != null)
        {
            // A missing cache service counts as status NONE and not cached. Cancel is offered for
            // queued or downloading items; otherwise the download entries appear only for
            // downloadable, non-live, uncached items.
            CacheItem.Status status = cacheService != null ? cacheService.getItem(item.uri).status : CacheItem.Status.NONE;
            boolean cached = cacheService != null && cacheService.isItemCached(item.uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                menuContext.add(13, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_cancel_download);
            }
            else if (item.isDownloadable() && !item.type.isLiveStream() && !cached)
            {
                menuContext.add(11, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_download_and_play);
                menuContext.add(12, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_download);
            }
            // The track is current when the service holds this playlist, the index is its current
            // one and the service is not stopped; then Pause replaces Play while playing, and Stop
            // and Rewind are added. Delete appears for any cached track.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
            if (current && audioService.isPlaying())
            {
                menuContext.add(16, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_pause);
            }
            else
            {
                menuContext.add(14, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_play);
            }
            if (current)
            {
                menuContext.add(17, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_stop);
                menuContext.add(18, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_rewind);
            }
            if (cached)
            {
                menuContext.add(19, position, 0, com.melsaza.songs.devpersia.R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.melsaza.songs.devpersia.R.string.Audio509762_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the same array that onCreate searches to find
        // activityIndex.
        return getResources().getStringArray(com.melsaza.songs.devpersia.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the theme helper reports material support.
        return themeHelper.supports(this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int request, int resultCode, Intent intent)
    {
        // Request 50 returns from the write-settings screen. If granted and a request waits, the
        // chain continues into the storage check; if not, the pending request is dropped. Every
        // result is also passed to the superclass.
        switch (request)
        {
            case 50:
                // User returning from the write settings screen. Check if permission was granted.
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(request, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        // Call super() to exit the Activity.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Handles the music-control buttons. Play resends the activity's playlist and plays its
        // current index; pause and stop send the service's actions. Previous and next go to the
        // service only when it holds this playlist; otherwise they just move the playlist's cursor
        // and redraw the list without playing. Shuffle toggles its mode and repeat cycles OFF,
        // ONE_TRACK, ALL_TRACKS, each with a toast.
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == com.melsaza.songs.devpersia.R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio509762.this, audioService.getClass());
                // 0 is used only without a playlist; otherwise the playlist's current index is
                // sent as it is.
                int trackIndex = 0;
                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.melsaza.songs.devpersia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.melsaza.songs.devpersia.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == com.melsaza.songs.devpersia.R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio509762.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.melsaza.songs.devpersia.R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio509762.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.melsaza.songs.devpersia.R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio509762.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, com.melsaza.songs.devpersia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.melsaza.songs.devpersia.R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio509762.this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, com.melsaza.songs.devpersia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.melsaza.songs.devpersia.R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.melsaza.songs.devpersia.R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.melsaza.songs.devpersia.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == com.melsaza.songs.devpersia.R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            switch (repeatMode)
            {
            case OFF:
                // Change to REPEAT_ONE
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.melsaza.songs.devpersia.R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                // Change to REPEAT_ALL
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.melsaza.songs.devpersia.R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                // Change to REPEAT_OFF
                setRepeatMode(Playlist.RepeatMode.OFF, getString(com.melsaza.songs.devpersia.R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Dispatches on the group set in onCreateItemContextMenu, with the item id as the track
        // index. An item id of -1 and unknown groups go to the superclass; every handled group
        // returns true, even when its guard skipped the action.
        int itemId = menuItem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent;
        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            case 1:
                // Tone entries first need write-settings permission: when it is missing, the
                // request is parked and resumed from onActivityResult; when present, it goes
                // straight to the storage check.
                if (ringtoneEnabled)
                {
                    // Setting a ringtone also requires permission to write settings to the system. Check for this first.
                    if (canWriteSettings())
                    {
                        // We have WRITE_SETTINGS permission. Check WRITE_EXTERNAL_STORAGE.
                        requestStoragePermission(1, itemId);
                    }
                    else
                    {
                        // Request for permission will chain to requesting WRITE_EXTERNAL_STORAGE if granted.
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        // The share text comes from listeningToText and falls back to the activity
                        // title when empty.
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            String listeningTo = listeningToText(item);
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(com.melsaza.songs.devpersia.R.string.listening_to,
                                        ActivityNames.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else
                        {
                            Toast.makeText(this, com.melsaza.songs.devpersia.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, com.melsaza.songs.devpersia.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Only marks the item and shows progress dialog 3; its onPrepareDialog starts the
                // metadata fetch and showTrackInfo later replaces it with dialog 2.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                // Play the selected item.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the currently playing track.
                if (audioService == null || playlist == null)
                {
                    break;
                }
                if (!playlist.matches(audioService.getPlaylist()))
                {
                    // Selected track is not in currently playing playlist.
                    break;
                }
                if (!playlist.isCurrentIndex(itemId))
                {
                    break;
                }
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPauseAction(), null, Audio509762.this, audioService.getClass());
                startService(intent);
                break;
            case 17:
                // Stop the currently playing track.
                if (audioService == null || playlist == null)
                {
                    break;
                }
                if (!playlist.matches(audioService.getPlaylist()))
                {
                    // Selected track is not in currently playing playlist.
                    break;
                }
                if (!playlist.isCurrentIndex(itemId))
                {
                    break;
                }
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getStopAction(), null, Audio509762.this, audioService.getClass());
                startService(intent);
                break;
            case 18:
                // Rewind the track to the start.
                if (audioService == null || playlist == null)
                {
                    break;
                }
                boolean forgetTrackPriority = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    // Seek the playing track back to 0
                    audioService.seekTo(0);
                    if (cacheService != null)
                    {
                        cacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                    }
                    forgetTrackPriority = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setItemPriority(playlist.getItemUri(itemId), 0);
                    forgetTrackPriority = true;
                }
                if (forgetTrackPriority)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Context menu to delete a cached item
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent("com.melsaza.songs.devpersia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melsaza.songs.devpersia.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            case 11:
                // Download a playable item and play it when it is cached.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Build a PendingIntent that asks AudioService to play the track.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent;
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent audioIntent = new Intent("com.melsaza.songs.devpersia.audio.action.PLAY", null, Audio509762.this, AudioService.class);
                        audioIntent.putExtra("com.melsaza.songs.devpersia.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("com.melsaza.songs.devpersia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            audioIntent.putExtra("com.melsaza.songs.devpersia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        String pmPrefix = Audio509762_PlaylistManager.getActionPrefix();
                        audioIntent.putExtra("com.melsaza.songs.devpersia.extra.PLAYLIST_MANAGER_PREFIX", pmPrefix);
                        if (title != null && !title.isEmpty())
                        {
                            audioIntent.putExtra("com.melsaza.songs.devpersia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio509762_PlaylistManager.createLoadIntent(this,
                                "Audio509762_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadIntent,
                                0);
                        audioIntent.putExtra("com.melsaza.songs.devpersia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        autoPlayIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (autoPlayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.melsaza.songs.devpersia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.melsaza.songs.devpersia.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.melsaza.songs.devpersia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.melsaza.songs.devpersia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // Unable to create Pending Intent.
                            Toast.makeText(this, com.melsaza.songs.devpersia.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                // Context menu to start an audio download for a playable item.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent("com.melsaza.songs.devpersia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melsaza.songs.devpersia.extra.FROM_URI", item.uri);
                            intent.putExtra("com.melsaza.songs.devpersia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.downloadDefault(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Context menu to stop an in-progress download for a playable item.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        AudioCacheService service = cacheService;
                        String uri = item.uri;
                        if (service.cache != null && uri != null && !uri.isEmpty())
                        {
                            CacheItem.Status status = service.cache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                            {
                                // Cancel the queued or running download.
                                Intent cancelIntent = new Intent("com.melsaza.songs.devpersia.FileDownloader.action.CANCEL", null,
                                        service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.melsaza.songs.devpersia.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.melsaza.songs.devpersia.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.melsaza.songs.devpersia.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            default:
                // Defer processing to super class
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Wires up the controls and list, restores saved state and picks how the playlist arrives.
        // If the manager is idle, an expandable playlist is loaded from its saved copy, and any
        // other is built here from the four track arrays and shown at once. If the manager is
        // already loading or expanding, the activity waits for its broadcast, showing the refresh
        // indicator during expansion. Services are bound later, in onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.melsaza.songs.devpersia.R.string.Audio509762_activity_title);
        // Render music controls if the layout has been included.
        ViewStub vs = (ViewStub) findViewById(com.melsaza.songs.devpersia.R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(com.melsaza.songs.devpersia.R.layout.music_controls);
            // -1 is View.NO_ID, which makes the inflated controls keep the id they have in their
            // own layout.
            vs.setInflatedId(-1);
            if (vs.inflate() == null)
            {
                vs.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(com.melsaza.songs.devpersia.R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(com.melsaza.songs.devpersia.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton view = (ImageButton) findViewById(com.melsaza.songs.devpersia.R.id.prev);
        if (view != null)
        {
            view.setOnClickListener(this);
        }
        ImageButton img = (ImageButton) findViewById(com.melsaza.songs.devpersia.R.id.next);
        if (img != null)
        {
            img.setOnClickListener(this);
        }
        img = (ImageButton) findViewById(com.melsaza.songs.devpersia.R.id.stop);
        if (img != null)
        {
            img.setOnClickListener(this);
        }
        img = (ImageButton) findViewById(com.melsaza.songs.devpersia.R.id.indicator_shuffle);
        if (img != null)
        {
            img.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(com.melsaza.songs.devpersia.R.id.indicator_repeat);
        if (view != null)
        {
            view.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.melsaza.songs.devpersia.R.id.recycler);

        // The linear layout manager is kept in a field so saveListPosition and restoreListPosition
        // can read and set the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1)
        {
            String[] activities = getResources().getStringArray(com.melsaza.songs.devpersia.R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            for (int i = 0, n = activities.length; i < n; i++)
            {
                // Entries in the class array are relative to the package. For example, prefix
                // "com.melsaza.songs.devpersia." plus "Audio509762" must equal the full class name.
                // With no match, activityIndex stays -1.
                if (name.equals(prefix + activities[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
        }
        boolean trackInfoPending = false;
        // Restores the keys written by onSaveInstanceState. A saved pending item counts as pending
        // track info, as does the ShowingTrackInfo flag, and the saved status text goes straight
        // back into the title.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // A launch request to play a track; onServiceConnected or refreshPlaylistAdapter
            // consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio509762_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Nothing is queued, so load or expand the playlist now.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // Load the saved playlist; accept one up to a day old unless track info is being shown.
                needRefreshAction = true;
                loadPlaylistService(!showingTrackInfo && !trackInfoPending
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L );
            }
            else
            {
                // Otherwise, build the playlist from the resources and refresh the adapter.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.name = "Audio509762/playlist_0";
                expander.parseMode = Playlist.Expander.ParseMode.FULL;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(
                                com.melsaza.songs.devpersia.R.array.Audio509762_track_files),
                        resources.getStringArray(com.melsaza.songs.devpersia.R.array.Audio509762_track_titles),
                        resources.getStringArray(com.melsaza.songs.devpersia.R.array.Audio509762_track_descriptions),
                        resources.getStringArray(com.melsaza.songs.devpersia.R.array.Audio509762_track_types));
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the flags come from Playlist.isExpandable; after recreation the
            // saved values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio509762_PlaylistManager.isExpanding(this))
            {
                showRefreshIndicator();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(com.melsaza.songs.devpersia.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 selects the toolbar-theme fallback until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds dialog 2, the track info view, and dialog 3, the progress dialog shown while
        // metadata loads. These managed dialogs are built once per id until removeDialog is
        // called, and onPrepareDialog fills them each time they show.
        Dialog dialog;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.melsaza.songs.devpersia.R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(com.melsaza.songs.devpersia.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(com.melsaza.songs.devpersia.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog interrupts the task and removes the
                        // dialog so it is rebuilt next time; without a task the dialog is simply
                        // dismissed.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is pinned to the bar when room allows, or removed; refresh is kept only when
        // needRefreshAction is set, and a deferred progress request is replayed now that the item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.melsaza.songs.devpersia.R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem share = menu.findItem(com.melsaza.songs.devpersia.R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                share.setIcon(com.melsaza.songs.devpersia.R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(com.melsaza.songs.devpersia.R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.melsaza.songs.devpersia.R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.melsaza.songs.devpersia.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.melsaza.songs.devpersia.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancels a running metadata fetch and drops the item and service references before the
        // superclass tears down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Repeat items need a playlist and mark the event handled; shuffle items change the mode
        // but leave handled false, so the superclass also receives them. Share describes the
        // service's prepared track, else the playlist's current item, else the activity title.
        // Refresh saves the scroll position before expanding anew.
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch ( item.getItemId() )
        {
        case com.melsaza.songs.devpersia.R.id.repeat_mode_off:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case com.melsaza.songs.devpersia.R.id.repeat_mode_single:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case com.melsaza.songs.devpersia.R.id.repeat_mode_all:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case com.melsaza.songs.devpersia.R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        case com.melsaza.songs.devpersia.R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
        case com.melsaza.songs.devpersia.R.id.share:
            String listeningTo = "";
            // A prepared player supplies the now-playing text, skipped when it is the no_track
            // string, and a remote current item appends its uri after a space.
            if (audioService != null && audioService.isPrepared())
            {
                // Player is active
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null)
                {
                    if (trackTitle.length() > 0 && !trackTitle.equals( getString(com.melsaza.songs.devpersia.R.string.no_track) ) )
                    {
                        listeningTo = getString(com.melsaza.songs.devpersia.R.string.listening_to, trackTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }
                    listeningTo += currentItem.uri;
                }
            }
            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = listeningToText(playlist.getCurrentItem());
                }
            }
            if (listeningTo.length() == 0)
            {
                listeningTo = getString(com.melsaza.songs.devpersia.R.string.listening_to,
                        ActivityNames.getTitle(this, activityIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            handled = true;
            break;
        case com.melsaza.songs.devpersia.R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case com.melsaza.songs.devpersia.R.id.goto_current_track:
            // Display No Current Track toast
            Toast.makeText(this, com.melsaza.songs.devpersia.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case com.melsaza.songs.devpersia.R.id.stop:
            if (audioService != null)
            {
                Intent intent1 = new Intent(audioService.getStopAction(), null, Audio509762.this, audioService.getClass());
                startService(intent1);
            }
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saving on each pause keeps the scroll position for restoreListPosition, including across
        // recreation.
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        // Dialog 2: each optional section, artist, album, year, Shoutcast and description, shows
        // with its heading and rule only when its text is non-empty. Dialog 3: each showing starts
        // the fetch for pendingTrackItem, choosing the task by the item's type.
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled unless track info is current and the view exists.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }
            TextView titleView = (TextView) trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.title_text);
            if (titleView != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    titleView.setText(trackInfoTitle);
                }
                else
                {
                    titleView.setText(getString(com.melsaza.songs.devpersia.R.string.track_has_no_title));
                }
            }
            View headerView;
            View lineView;
            TextView textView;
            headerView = trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.artist_heading);
            lineView = trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.album_heading);
            lineView = trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.year_heading);
            lineView = trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.description_heading);
            lineView = trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The saved offset is applied after layout by posting to the scroll view;
                        // only the description branch restores scrolling.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (headerView != null)
                {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                // Live streams fetch Shoutcast data from their uri unless it equals lastBadHtml,
                // in which case empty info goes straight to showTrackInfo.
                if (trackItem.type.isLiveStream())
                {
                    if (isNewHtml(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;
                        Audio509762_ShoutcastMetadata callback = new Audio509762_ShoutcastMetadata(this, trackItem);
                        trackInfoTask =  new UrlMetadataTask(callback);
                        ((UrlMetadataTask) trackInfoTask).execute(trackItem.uri);
                    }
                    else
                    {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = trackItem;
                    Audio509762_Metadata callback = new Audio509762_Metadata(this, trackItem);
                    // Asset tracks open a file descriptor inside the assets. Example: folder music
                    // and uri a.mp3 give music/a.mp3. An IOException clears the fetch and reports
                    // the failure on the UI thread.
                    if (trackItem.isAsset())
                    {
                        // Metadata is read from a local asset.
                        String url = trackItem.uri;
                        String metadataUrl;
                        if (playlist.folder == null || "".equals(playlist.folder))
                        {
                            // Asset is in the assets root.
                            metadataUrl = url;
                        }
                        else
                        {
                            // Asset is within a folder of the assets.
                            metadataUrl = playlist.folder + "/" + url;
                        }
                        trackInfoTask = new AssetMetadataTask(callback);
                        try
                        {
                            ((AssetMetadataTask) trackInfoTask).execute(getAssets().openFd(metadataUrl));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        Toast.makeText(Audio509762.this,
                                                getString(com.melsaza.songs.devpersia.R.string.error_could_not_get_track_info,
                                                        trackItem.title), Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Metadata is read from a file or stream.
                        trackInfoTask = new StreamMetadataTask(callback);
                        ((StreamMetadataTask) trackInfoTask).execute(trackItem.uri);
                    }
                }
            }
            else
            {
                // With no pending item the dialog is removed and a toast says there is no info.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                    @Override
                    public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio509762.this,
                                    com.melsaza.songs.devpersia.R.string.error_no_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the current shuffle and repeat modes so the menu
        // opens on the active choice; an unexpected repeat mode falls to OFF.
        MenuItem item = menu.findItem(com.melsaza.songs.devpersia.R.id.shuffle_mode);
        MenuItem changeItem = null;
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int changeItemID = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.melsaza.songs.devpersia.R.id.shuffle_mode_off
                        : com.melsaza.songs.devpersia.R.id.shuffle_mode_on;
                changeItem = subMenu.findItem(changeItemID);
                if (changeItem != null)
                {
                    changeItem.setChecked(true);
                }
            }
        }
        changeItem = null;
        item = menu.findItem(com.melsaza.songs.devpersia.R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int changeItemID = com.melsaza.songs.devpersia.R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        changeItemID = com.melsaza.songs.devpersia.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        changeItemID = com.melsaza.songs.devpersia.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        changeItemID = com.melsaza.songs.devpersia.R.id.repeat_mode_all;
                        break;
                }
                changeItem = subMenu.findItem(changeItemID);
                if (changeItem != null)
                {
                    changeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 are the tone request types and set tone types 1, 2 and 4 for the
        // pending index on a grant; a denial does nothing. The pending request is cleared after
        // every result, including codes passed to the superclass.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission has been granted. Set the tone.
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission has been granted. Set the tone.
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission has been granted. Set the tone.
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On returning from stopped, an expandable playlist is refreshed: an expanded one is
        // expanded again, and a saved one is reloaded if under a day old.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio509762_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load the saved playlist if it is less than 1 day old.
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework asks for state to retain; onPause resets it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys that onCreate reads back. The dialog's scroll offset is captured from
        // its scroll view only while dialog 2 shows.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(com.melsaza.songs.devpersia.R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Binds AudioService with the START action and player type 0 unless already bound or
        // binding, binds the cache service when not connected, and registers the three receivers
        // with the local broadcast manager, so they hear only in-app broadcasts. updateSeekBar
        // then shows the idle state until a connection arrives, unless an earlier service
        // reference still exists.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.melsaza.songs.devpersia.audio.action.START", null, Audio509762.this, AudioService.class);
            intent.putExtra("com.melsaza.songs.devpersia.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.melsaza.songs.devpersia.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melsaza.songs.devpersia.broadcast.STATE_CHANGED");
            filter.addAction("com.melsaza.songs.devpersia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melsaza.songs.devpersia.broadcast.POSITION_CHANGED");
            filter.addAction("com.melsaza.songs.devpersia.broadcast.TRACK_CHANGED");
            filter.addAction("com.melsaza.songs.devpersia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melsaza.songs.devpersia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melsaza.songs.devpersia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listen for broadcasts from Audio509762_PlaylistManager
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio509762_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that has not connected yet, or has lost its connection, is unbound too. The three
        // receivers are then dropped so onStart can register them again.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache each time, so it is unbound whether or not it has connected.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drop the cached views.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reflects AudioService broadcasts in the controls, but only while the service holds this
     * activity's playlist; all broadcasts are ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.melsaza.songs.devpersia.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.melsaza.songs.devpersia.extra.STATE");
                    intent.getIntExtra("com.melsaza.songs.devpersia.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name and is converted with valueOf.
                    AudioService.State newState = AudioService.State.valueOf(stateName);
                    switch (newState)
                    {
                        // Preparing shows the new title and the pause button and zeroes the
                        // position; Playing reruns updateSeekBar, which restarts the progress
                        // loop; Stopped zeroes and blanks the title unless it shows no_track;
                        // Paused shows play and starts blinking.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(com.melsaza.songs.devpersia.R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } // STATE_CHANGED
                else if ("com.melsaza.songs.devpersia.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.melsaza.songs.devpersia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.melsaza.songs.devpersia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Show the now-playing text as the track title.
                    String nowPlayingText = intent.getStringExtra("com.melsaza.songs.devpersia.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, the title is blanked unless it
                    // already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(com.melsaza.songs.devpersia.R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                    {
                        if (statusText != null && !statusText.equals( getString(com.melsaza.songs.devpersia.R.string.no_track )))
                        {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.melsaza.songs.devpersia.broadcast.TRACK_CHANGED".equals(action)
                        && "com.melsaza.songs.devpersia.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.melsaza.songs.devpersia.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.melsaza.songs.devpersia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.melsaza.songs.devpersia.SetRingtoneService.ERROR".equals(action);
            }
        }

    } // SetRingtoneReceiver

    /**
     * Receives broadcasts from the AudioCacheService.
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists become the activity's
     * playlist with the saved modes, are merged into the service and shown; a missing saved
     * playlist triggers expansion; an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service is updated only if it has
                // no playlist or its playlist matches the one shown so far. Example: a service
                // playing another playlist keeps it.
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) );
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio509762_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merge the two playlists
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    // A loaded playlist is saved straight back; after expansion the manager saves
                    // it itself, as expandPlaylist requested.
                    savePlaylist();
                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // The controls are refreshed and a track paused on this playlist blinks again.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.State.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updatePlayer = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) );
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio509762_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merge the two playlists
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The indicator is hidden even when no playlist came back.
                hideRefreshIndicator();
            }
            else if (!"com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.melsaza.songs.devpersia.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    } // PlaylistManagerReceiver

    /**
     * Reconciles cache records with storage and the player. A cached record whose file is gone, or
     * whose storage is unmounted, loses its keep flag; a DOWNLOADED record gains it when the file
     * exists or else drops to NONE. With a service, queued downloads resume when the network is
     * up, stale PLAYING or STREAMING records become STOPPED, and the current track is marked
     * PLAYING, STREAMING or PAUSED. The Boolean result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; every activity field is read through it,
         * from the background thread.
         */
        Audio509762 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Read-only media still count as mounted, since the checks only test whether files
                // exist.
                boolean storageMounted = (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean isNetworkAvailable = ConnectivityChecker.isNetworkAvailable();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.matches( activity.audioService.getPlaylist() );
                    // Off this playlist, AudioItem.empty() is used as the current track, and
                    // isCurrentPlaylist keeps the current-track branches from running.
                    AudioItem currentTrack = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.getCount();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // A cancel from onStop is checked before each track.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean itemIsCurrentTrack = false;
                            if (currentTrack != null && item.uri != null && currentTrack.uri != null)
                            {
                                // Both URIs are normalized and compared ignoring case.
                                itemIsCurrentTrack = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase( AudioItem.normalizeUri(currentTrack.uri) );
                            }
                            // Only records the cache service knows are checked against files; the
                            // current-track status below is applied whether or not a record
                            // existed.
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!storageMounted || !activity.isCachedFile(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemKeep(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (storageMounted && activity.isCachedFile(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemKeep(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.Status currentState = cacheItem.status;
                                if (isNetworkAvailable && currentState == CacheItem.Status.QUEUED)
                                {
                                    // Resume the queued download.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if (currentState == CacheItem.Status.PLAYING || currentState == CacheItem.Status.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !itemIsCurrentTrack)
                                    {
                                        // Mark stale playing entries as stopped.
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            if (isCurrentPlaylist && itemIsCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service yet; only check the cached files.
                    int trackCount = activity.playlist.getCount();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (!storageMounted || !activity.isCachedFile(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemKeep(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (storageMounted && activity.isCachedFile(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemKeep(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A non-Boolean result counts as no change, and a cancelled task leaves the list
            // untouched.
            boolean dirty = (result instanceof Boolean) ? (Boolean) result : false;
            if (!isCancelled())
            {
                if (dirty)
                {
                    if (activity.recyclerView != null)
                    {
                        PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

}
