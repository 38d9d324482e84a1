/*
 * Runs MusicService under Robolectric and checks the media notification it posts, driving the
 * session through a MediaControllerCompat as a client would. Each test starts a fresh service and
 * hands it a three-track playlist through play. It then reads the notification posted under id 103
 * and presses its buttons by sending their pending intents. Every step is followed by idling the
 * main looper, where session callbacks and notification updates are delivered. Section names other
 * than unknown stand for entries of the settings asset that the assertions rely on, such as radio
 * behaving as live.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.heavenbeauty.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<MusicService> serviceController;
    private MusicService service;
    private MediaControllerCompat player;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // create() runs onCreate, so the session and notification manager exist before a
        // controller is built from the session token.
        serviceController = Robolectric.buildService(MusicService.class).create();
        service = serviceController.get();
        player = new MediaControllerCompat(service, service.getSessionToken());
        // The shadow records posted notifications, so tests can read them back by id.
        notifications = shadowOf(service.getSystemService(NotificationManager.class));
    }

    /**
     * The media id is section-number, for example music-2, which is what play passes to
     * playFromMediaId. A null image URL gives a track without an image.
     */
    private static MediaMetadataCompat track(String section, int number, String imageUrl, String unformattedId) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section + "-" + number)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Song " + number)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist " + number)
                .putString("__SECTION_ID__", section)
                .putString("__PLAYLIST_ID__", "playlist-" + section)
                .putString("__UNFORMATTED_ID__", unformattedId)
                .putString("__LARGE_THUMBNAIL__", imageUrl)
                .build();
    }

    /** Hands the service a playlist of three tracks of the section, the given ones first, and plays one. */
    private void play(String section, int number, MediaMetadataCompat... tracks) {
        ArrayList<MediaMetadataCompat> playlist = new ArrayList<>(Arrays.asList(tracks));
        // Fills the list up to three tracks, numbered after the given ones. For example, two given
        // tracks add only track 3, with no image and unformatted id item-3.
        for (int i = playlist.size() + 1; i <= 3; i++) {
            playlist.add(track(section, i, null, "item-" + i));
        }
        Bundle extras = new Bundle();
        extras.putParcelableArrayList(MusicService.EXTRA_PLAYLIST, playlist);
        // The list is sent on every call, so each play replaces the service's playlist and starts
        // the chosen track at 0.
        player.getTransportControls().playFromMediaId(section + "-" + number, extras);
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification posted() {
        // Null when nothing is posted under that id.
        return notifications.getNotification(103);
    }

    private String[] buttons() {
        return Arrays.stream(posted().actions).map(action -> action.title.toString()).toArray(String[]::new);
    }

    /** Presses a button of the notification as the system does: by sending its intent. */
    private void press(String label) throws Exception {
        // The button is found by its title; an unknown label gives index -1 and an
        // ArrayIndexOutOfBoundsException.
        posted().actions[Arrays.asList(buttons()).indexOf(label)].actionIntent.send();
        idle();
    }

    private int state() {
        return player.getPlaybackState().getState();
    }

    private String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private int largeIconWidth() {
        return posted().getLargeIcon().getBitmap().getWidth();
    }

    @Test
    public void playingPostsTheMediaNotificationInTheForeground() {
        play("music", 1);

        Notification notification = posted();
        assertEquals("Song 1", title(notification));
        assertEquals("Artist 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_audiotrack_white_24dp, notification.getSmallIcon().getResId());
        assertEquals(0xFF444444, notification.color);
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, service.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getImportance());
        // The notification must carry this session's token.
        assertEquals(service.getSessionToken().getToken(),
                notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // Playing must also move the service to the foreground with this very notification.
        assertEquals(notification, shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void sectionSettingsDecideWhetherTheNotificationShows() {
        // This section plays but posts nothing and never enters the foreground.
        play("music_silent", 1);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertNull(posted());
        assertNull(shadowOf(service).getLastForegroundNotification());

        play("unknown", 1); // a section that the settings file lacks: a plain notification
        // First of three tracks: no previous button.
        assertArrayEquals(new String[] {"Pause", "Next"}, buttons());
    }

    @Test
    public void buttonsControlPlayback() throws Exception {
        play("music", 1);
        press("Next");
        assertEquals("Song 2", title(posted()));
        press("Previous");
        assertEquals("Song 1", title(posted()));
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        press("Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Pause followed by Play keeps the same track.
        assertEquals("music-1", player.getMetadata().getDescription().getMediaId());
    }

    @Test
    public void buttonsFollowTheSession() throws Exception {
        play("music", 1);
        // Compact actions index into the button list: Pause sits at 0 here and at 1 once Previous
        // stands before it.
        assertArrayEquals(new String[] {"Pause", "Next"}, buttons());
        assertArrayEquals(new int[] {0}, posted().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));

        press("Next");
        assertArrayEquals(new String[] {"Previous", "Pause", "Next"}, buttons());
        assertArrayEquals(new int[] {1}, posted().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));

        // On the last track Next is gone, and once paused the middle button reads Play.
        press("Next");
        press("Pause");
        assertArrayEquals(new String[] {"Previous", "Play"}, buttons());
    }

    @Test
    public void liveSectionsStopInsteadOfPausing() throws Exception {
        play("radio", 1);
        // The first button keeps the title Pause but shows a stop icon, and no chronometer is
        // shown.
        assertEquals(R.drawable.ic_stop_white_24dp, posted().actions[0].getIcon().getResId());
        assertFalse(posted().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());

        play("radio_nobuffer", 1);
        // Five seconds of play give a nonzero position, which this section must drop to 0 with
        // state NONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        assertEquals(0, player.getPlaybackState().getPosition());

        play("music", 1); // another playlist while the notification shows: its buttons work, once each
        press("Next");
        assertEquals("Song 2", title(posted()));
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        // Switching back to a live section must bring the stop behaviour back.
        play("radio", 1);
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void notificationKeepsInStepWithTheSession() throws Exception {
        play("music", 1);
        // Thirty seconds of play before the pause, so the chronometer start can be checked after
        // resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        press("Pause");
        // While paused, the notification is not ongoing and shows no timer.
        assertEquals(0, posted().flags & Notification.FLAG_ONGOING_EVENT);
        assertFalse(posted().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        long before = System.currentTimeMillis();
        press("Play");
        assertTrue((posted().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(posted().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // when must sit 30 s, the time already played, before the resume instant. So if before is
        // B and the check runs at N, it lies in [B − 30000, N − 30000].
        assertTrue(posted().when >= before - 30_000 && posted().when <= System.currentTimeMillis() - 30_000);

        // Stopping leaves the foreground but keeps the notification posted.
        player.getTransportControls().stop();
        idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(posted());
    }

    @Test
    public void largeIconIsTheTracksImageOnceLoaded() throws Exception {
        File image = folder.newFile("cover.png");
        // A real 40 by 40 PNG, read through a file URL by the background loader. The loop polls
        // for up to 2 s (200 × 10 ms), because that thread runs outside the looper.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB), "png", image);
        String missing = new File(folder.getRoot(), "missing.png").toURI().toString();
        play("music", 1, track("music", 1, image.toURI().toString(), "item-1"), track("music", 2, missing, "item-2"));
        for (int i = 0; i < 200 && largeIconWidth() != 40; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(40, largeIconWidth());

        press("Next");
        assertEquals(24, largeIconWidth()); // the audio track icon while the image is not loaded
        press("Next");
        assertEquals(48, largeIconWidth()); // the app icon for a track without an image
    }

    @Test
    public void tappingTheNotificationOpensTheDeepLink() throws Exception {
        // Track 2 has a null unformatted id.
        play("music", 1, track("music", 1, null, "item-1"), track("music", 2, null, null));
        posted().contentIntent.send();
        Intent opened = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the first track: music-1 matches its media id and item-1 its unformatted id.
        assertEquals("heavenbeauty://#!section=music-1&item=item-1", opened.getDataString());

        press("Next");
        posted().contentIntent.send();
        // With a null unformatted id the tap still starts the activity, but with empty data.
        assertEquals("", shadowOf(service.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void endingTheServiceRemovesTheNotification() {
        play("music", 1);
        // destroy runs onDestroy, which must cancel the notification, leave the foreground and
        // unregister the receiver for the pause action.
        serviceController.destroy();
        assertNull(posted());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service.getApplication())
                .getReceiversForIntent(new Intent("com.obvizo.heavenbeauty.pause")).isEmpty());

        service.onDestroy(); // a second stop does nothing
        assertNull(posted());
    }

    @Test
    public void restartedServiceClearsLeftoverNotifications() {
        play("music", 1);
        // A second service created while the first one's notification is posted must clear it.
        Robolectric.buildService(MusicService.class).create();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
