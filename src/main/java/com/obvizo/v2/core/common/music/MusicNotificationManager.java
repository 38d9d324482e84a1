/*
 * Maintains a media-style notification that mirrors one MediaSession's metadata and playback
 * state, and turns the notification's button presses back into transport controls. The constructor
 * binds a controller to the service's session token and prepares broadcast PendingIntents for the
 * buttons. startNotification reads the current state, builds the notification, registers the
 * controller callback and this receiver, and hands the notification to the service's foreground
 * hook. After that, session changes rebuild and repost the notification under one id, and button
 * broadcasts reach onReceive, which forwards them to the transport controls. stopNotification
 * undoes the registration and cancels the notification.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.heavenbeauty.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Keeps track of a notification and updates it automatically for a given MediaSession. This is
 * required so that the music service doesn't get killed during playback.
 *
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * Every notify, foreground and cancel call uses this one id, so each rebuild replaces the
     * shown notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * The button PendingIntents share this request code but carry different actions, so they stay
     * distinct from one another.
     */
    private static final int REQUEST_CODE = 100;

    /**
     * Sent as a custom session action in place of stop when the section's setting asks for it;
     * visible within the package.
     */
    static final String ACTION_RESET = "ACTION_RESET";

    /**
     * Each of these actions is set on an Intent restricted to this app's package and handled in
     * onReceive.
     */
    private static final String ACTION_PAUSE = "com.obvizo.heavenbeauty.pause";
    private static final String ACTION_PLAY = "com.obvizo.heavenbeauty.play";
    private static final String ACTION_PREV = "com.obvizo.heavenbeauty.prev";
    private static final String ACTION_NEXT = "com.obvizo.heavenbeauty.next";
    private static final String ACTION_STOP = "com.obvizo.heavenbeauty.stop";

    /**
     * mController and mTransportControls are replaced together whenever updateSessionToken sees a
     * different token.
     */
    private MusicService mMusicService;
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * These cached values are filled by startNotification and by the controller callback;
     * createNotification returns null until both are set.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;
    
    private NotificationManagerCompat mNotificationManager;

    /**
     * Decides whether the receiver must be unregistered before re-registering, whether a new
     * controller gets the callback, and whether setNotificationPlaybackState applies timing
     * settings.
     */
    private boolean mNotificationDisplayed;

    /**
     * Refreshed from the current metadata on every createNotification call.
     */
    private boolean mIsLiveStream;
    private String mPlaylistId;
    private String mSectionId;

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;

            // A stopped or empty state calls the service's foreground hook with false, yet the
            // notification is still rebuilt and reposted below, so its button shows play.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                state.getState() == PlaybackStateCompat.STATE_NONE) {

                mMusicService.stopForegroundForMusicService(false);
            }

            // A null result means metadata or state is still missing, and nothing is posted.
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;

            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            // Re-reads the service's token; if it differs, the controller is rebuilt, and a
            // RemoteException leaves the old controller in place.
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException e) {
                // ignored
            }
        }
    };

    public MusicNotificationManager(MusicService service)
            throws RemoteException {
        mMusicService = service;
        // Runs before anything else because startNotification and onReceive use mController; the
        // displayed flag is still false here, so no callback is registered yet.
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same action, for example
        // one left over from before a service restart.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel all notifications to handle the case where the Service was killed and
        // restarted by the system.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated. The notification is removed by {@link #stopNotification()}.
     */
    public void startNotification(String sectionId, String playlistId) {

        // Do nothing if notifications are disabled
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Read directly because the callback only reports changes once it is registered below.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // createNotification overwrites mPlaylistId, mSectionId and mIsLiveStream from the current
        // metadata, so the shown playlist is kept first; the receiver filter below depends on the
        // live flag set here.
        String shownPlaylistId = mPlaylistId;
        Notification notification = createNotification();

        // if playlist changed restart the notification
        if(!mNotificationDisplayed || !playlistId.equals(shownPlaylistId)) {

            // First call: displayed is false, so the callback and receiver are registered. A later
            // call with the same playlist skips this and only re-foregrounds. A different playlist
            // swaps the receiver's filter. playlistId must be non-null because equals is called on
            // it.
            if (notification != null) {
                // The receiver of a shown notification is registered with the old filter.
                if (mNotificationDisplayed)
                    mMusicService.unregisterReceiver(this);
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                // Live streams listen for stop instead of pause, which matches addPlayPauseAction
                // attaching mStopIntent to a playing live stream.
                filter.addAction(mIsLiveStream ? ACTION_STOP : ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                mMusicService.registerReceiver(this, filter);
            }
        }

        if (notification != null) {
            mNotificationDisplayed = true;
            // Runs on every start, even when already displayed, so the freshly built notification
            // replaces the old one.
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }

    }

    /**
     * Called on every build on API 26 and above; the platform accepts re-creating an existing
     * channel id.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        // IMPORTANCE_LOW keeps the channel silent; private lockscreen visibility hides details on
        // secure lockscreens.
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) GBApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Removes the notification and stops tracking the session. If the
     * notification is not displayed this has no effect.
     */
    public void stopNotification() {
        // The flag check makes repeated calls do nothing.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                // The cancel comes before the unregister, so an unregister failure caught below
                // still leaves the notification removed.
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Only sets the flag and registers nothing; setting true makes a later startNotification with
     * the same playlist skip registration.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only actions in the filter registered by startNotification arrive here.
        final String action = intent.getAction();

        if(action == null)
            return;

        switch (action){

            case ACTION_PAUSE:
                mTransportControls.pause();
                break;

            case ACTION_PLAY:
                // Play restarts the item in the cached metadata through its media id rather than
                // resuming; mMetadata is set before the receiver is registered.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;

            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;

            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;

            case ACTION_STOP:
                // The per-section setting chooses between the custom reset action and a plain
                // stop.
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction(ACTION_RESET, null);
                else
                    mTransportControls.stop();

                break;

        }

    }

    /**
     * Updates the session token for tracking and updating the controller.
     *
     * @throws RemoteException
     */
    private void updateSessionToken() throws RemoteException {

        final MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();

        // The token counts as changed when it goes from null to non-null, or from non-null to a
        // different value or to null; null to null changes nothing.
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {

            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();

                // When the notification is not yet shown, startNotification registers the callback
                // instead.
                if(mNotificationDisplayed)
                    mController.registerCallback(mCb);
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description){

        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP reuses the splash activity if it is already on top; the data URI carries the
        // deep link to the current item.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));

        // FLAG_CANCEL_CURRENT replaces the previous content intent on each build, so the link
        // always follows the current item.
        return PendingIntent.getActivity(
                mMusicService, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Builds a deep link of the form {@code <scheme>#!section=<mediaId>&item=<unformattedId>},
     * or an empty string if either part is missing.
     */
    private String createInternalLink(MediaDescriptionCompat description){
        String id = description.getMediaId();
        // The item part comes from the cached metadata, not from the description passed in.
        String origId = mMetadata.getString("__UNFORMATTED_ID__");

        return (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(origId)) ?
                String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", id, origId) : "";
    }

    /**
     * Create a Notification object
     */
    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        //getting SectionId and LiveStream flag
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null" before the settings
        // lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("media_channel", "gb_media_channel");
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, "media_channel");

        final MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art = null;
        // Art choice: the cached large image if the cache returns one; otherwise a generic track
        // icon when a URL exists but gave no bitmap, or the app icon when there is no URL.
        String bigImageUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (bigImageUrl != null && !bigImageUrl.isEmpty())
            art = AlbumArtCache.getInstance().getBigImage(bigImageUrl);

        if (art == null) {
            if (bigImageUrl != null && !bigImageUrl.isEmpty())
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            else
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // Index of the play/pause action among the added actions, shown in compact view
        int playPauseButtonPosition = 0;
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(
                    R.drawable.ic_skip_previous_white_24dp, mMusicService.getString(R.string.label_previous),
                    mPreviousIntent);
            // Counts the actions added before play/pause, so this is the compact-view index of
            // play/pause: 0 without a previous action, 1 with one.
            playPauseButtonPosition++;
        }
        addPlayPauseAction(builder);
        // Next is added after play/pause, so it does not shift the compact-view index.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(
                    R.drawable.ic_skip_next_white_24dp, mMusicService.getString(R.string.label_next),
                    mNextIntent);
        }


        builder.setColorized(true);

        // Only the play/pause action appears in the compact view.
        MediaStyle style = new MediaStyle()
                .setShowActionsInCompactView(playPauseButtonPosition)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent());
        builder.setStyle(style);

        builder.setColor(mNotificationColor);
        builder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setContentIntent(createContentIntent(description));

        builder.setContentTitle(description.getTitle());
        builder.setContentText(description.getSubtitle());
        builder.setLargeIcon(art);

        // setNotificationPlaybackState runs later and may switch the chronometer off again; the
        // last setting wins.
        if(!mIsLiveStream)
            builder.setUsesChronometer(true);
        setNotificationPlaybackState(builder);
        return builder.build();
    }

    private PendingIntent createActionIntent() {
        // The cancel button sends a media button broadcast to this package with a key-down event
        // of the media stop key.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The package restriction keeps the media-button broadcast inside this app.
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;

        // Only STATE_PLAYING shows pause or stop; every other state, such as buffering, shows
        // play.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {

        // On the first startNotification the displayed flag is still false while the notification
        // is built, so that build returns here without timing or ongoing settings.
        if (mPlaybackState == null || !mNotificationDisplayed) {

            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        // A negative position, which can mean it is unknown, falls to the branch that hides the
        // time.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Example: position 30000 ms gives a when time 30 s in the past, so the chronometer
            // starts at 0:30 and keeps counting.
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);

            if(!mIsLiveStream)
                builder.setUsesChronometer(true);

        } else {
            builder
                    .setWhen(0)
                    .setShowWhen(false);

            // When not playing, the chronometer is cleared even for non-live items, so the
            // displayed time does not keep running.
            builder.setUsesChronometer(false);

        }

        // Make sure that the notification can be dismissed by the user when we are not playing:

        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);

    }
}
