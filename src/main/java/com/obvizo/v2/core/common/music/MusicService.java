/*
 * Keeps a media session whose transport controls walk an in-memory playlist. playFromMediaId
 * replaces the list from its extras and picks a track by media id, skips move one index, and
 * pause, stop and reset only republish the state. Only play and setState publish to the session,
 * and every play also calls the notification manager's startNotification with the track's section
 * and playlist ids. The position is a base value plus the elapsed-realtime stamp it was taken at,
 * so running time is derived when needed rather than ticked.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's music service. A player hands it a section's playlist through the session
 * ({@code playFromMediaId} with the tracks in the extras under {@link #EXTRA_PLAYLIST}); the
 * service keeps the current track and the playback state, and the notification follows them.
 * Playback here is the session's state and track: no sound is decoded.
 */
public class MusicService extends MediaBrowserServiceCompat {

    /** Extras key of the playlist, an ArrayList of MediaMetadataCompat. */
    public static final String EXTRA_PLAYLIST = "__PLAYLIST__";

    /**
     * Also used as the session tag and as the root id that every browser client receives.
     */
    private static final String TAG = "MusicService";

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;

    /**
     * Each playFromMediaId that carries a playlist replaces this whole list. mIndex points into
     * it, and -1 means no track of the current list has been picked.
     */
    private final List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    private int mIndex = -1;
    private int mState = PlaybackStateCompat.STATE_NONE;
    // Time played of the current track at mUpdateTime (elapsed realtime).
    private long mPosition;
    private long mUpdateTime;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, TAG);
        mSession.setCallback(new SessionCallback());
        mSession.setActive(true);
        setSessionToken(mSession.getSessionToken());
        // A RemoteException is rethrown unchecked, so onCreate fails rather than leaving
        // mNotificationManager null for play and onDestroy to dereference.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException("Cannot create the media notification", e);
        }
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(TAG, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Browsing always yields an empty list, because tracks only arrive in playFromMediaId
        // extras.
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    private void play(int index) {
        // The played time carries over only when the index is already current, for example a
        // repeated playFromMediaId with the same id and no playlist. A new index starts at 0, and
        // so does any play right after a new playlist has reset mIndex to -1.
        long position = index == mIndex ? playedTime() : 0;
        mIndex = index;
        final MediaMetadataCompat track = mPlaylist.get(index);
        String imageUrl = track.getString("__LARGE_THUMBNAIL__");
        // The image is fetched only when the track names one that the cache lacks. The metadata is
        // still set at once below, and set again once the image is cached.
        if (imageUrl != null && !imageUrl.isEmpty() && AlbumArtCache.getInstance().getBigImage(imageUrl) == null) {
            AlbumArtCache.getInstance().fetch(imageUrl, () -> {
                // This runs later on the main thread. The metadata is republished only if the
                // track is still current after any skips made in the meantime.
                if (mPlaylist.indexOf(track) == mIndex) {
                    mSession.setMetadata(track);
                }
            });
        }
        mSession.setMetadata(track);
        setState(PlaybackStateCompat.STATE_PLAYING, position);
        mNotificationManager.startNotification(
                track.getString("__SECTION_ID__"), track.getString("__PLAYLIST_ID__"));
    }

    /** The time played of the current track. */
    private long playedTime() {
        // For example, 5000 ms stored at elapsed time 100000 reads 8000 at 103000 while playing,
        // and stays 5000 while paused or stopped.
        return mState == PlaybackStateCompat.STATE_PLAYING
                ? mPosition + SystemClock.elapsedRealtime() - mUpdateTime : mPosition;
    }

    private boolean hasTrack(int index) {
        return index >= 0 && index < mPlaylist.size();
    }

    private void setState(int state, long position) {
        mState = state;
        mPosition = position;
        mUpdateTime = SystemClock.elapsedRealtime();
        // Play, pause and stop are always offered; previous and next only when a neighbour exists.
        // In a list of three, the first track offers only next and the last offers only previous.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        if (hasTrack(mIndex - 1)) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (hasTrack(mIndex + 1)) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, 1f, mUpdateTime)
                .build());
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Extras without the playlist key keep the current list and only search it. A list
            // that is present, even an empty one, replaces the current one.
            List<MediaMetadataCompat> tracks = extras == null ? null
                    : extras.<MediaMetadataCompat>getParcelableArrayList(EXTRA_PLAYLIST);
            if (tracks != null) {
                mPlaylist.clear();
                mPlaylist.addAll(tracks);
                mIndex = -1;
            }
            // An id that matches no track changes nothing at all; when ids repeat, the first match
            // wins.
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (mediaId.equals(mPlaylist.get(i).getDescription().getMediaId())) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            // Pause and stop freeze the position at playedTime and keep the track and index.
            setState(PlaybackStateCompat.STATE_PAUSED, playedTime());
        }

        @Override
        public void onSkipToNext() {
            if (hasTrack(mIndex + 1)) {
                play(mIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (hasTrack(mIndex - 1)) {
                play(mIndex - 1);
            }
        }

        @Override
        public void onStop() {
            setState(PlaybackStateCompat.STATE_STOPPED, playedTime());
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (MusicNotificationManager.ACTION_RESET.equals(action)) {
                // Reset drops the state to STATE_NONE at position 0 but keeps the playlist and
                // index, so setState still offers the skip actions.
                setState(PlaybackStateCompat.STATE_NONE, 0);
            }
        }
    }
}
