/*
 * Runs MainActivity against the real RadioService under Robolectric, where startService,
 * stopService and bindService are only recorded. setUp creates the service and registers its
 * binder for binding; deliverStartCommand passes a recorded start to the service, and Wait.until
 * pumps the main looper while the player's thread streams from local StandInStation servers. Tests
 * press the fragment's buttons, then check its views, the service state, the notification, the
 * clipboard, audio focus and the unplug broadcast. A stop is checked in two steps: first the
 * recorded stop request, then serviceController.destroy(), which runs onDestroy as Android would.
 */
package com.zenritec.simpleradioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.zenritec.simpleradioplayer.containers.Const;
import com.zenritec.simpleradioplayer.db.DBManager;
import com.zenritec.simpleradioplayer.noisecontrol.NoisyReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import station.StandInStation;

/**
 * The real RadioService wired to MainActivity as Android would, playing the stand-in station.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    private StandInStation mp3Station;
    private StandInStation aacStation;
    /**
     * setUp maps RadioService's component to this instance's binder, so MainActivity binds to the
     * very service the test inspects and drives.
     */
    private ServiceController<RadioService> serviceController;
    private RadioService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // url() reads the port each station serves on; the trailing strings are the titles the
        // station sends, and the tests expect the first of them to arrive first.
        mp3Station = new StandInStation(0, new File("src/test/resources/station/tone.mp3"), "First song", "Second song");
        aacStation = new StandInStation(0, new File("src/test/resources/station/tone.aac"), "AAC song");
        // create() runs onCreate only; onStartCommand waits until deliverStartCommand hands over
        // the intent the app recorded.
        serviceController = Robolectric.buildService(RadioService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        serviceController.destroy();
        mp3Station.close();
        aacStation.close();
    }

    private static String url(StandInStation station) {
        return "http://127.0.0.1:" + station.getPort() + "/";
    }

    private MainActivity launchWithChannel(String url) {
        // commit() writes before the activity is built, so MainActivity starts with this URL as
        // its selected channel.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Const.SP_SELECTED_URL, url).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // what Android does with the startService() that the app asked for
    private void deliverStartCommand() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("RadioService was not started", started);
        // Flags 0 and start id 1 are what a first start would carry; with no recorded start, the
        // assertion above fails first.
        serviceController.withIntent(started).startCommand(0, 1);
    }

    private MainFragment playAndWait(MainActivity activity) {
        MainFragment fragment = activity.getMainFragment();
        fragment.btnPlay.performClick();
        deliverStartCommand();
        // The button reading Stop is the fragment's sign that the service reached PLAYING on the
        // player's thread.
        Wait.until("PLAYING", () -> "Stop".equals(fragment.btnPlay.getText().toString()));
        return fragment;
    }

    private void assertStopped(MainFragment fragment) {
        Wait.until("STOPPED", () -> "Play".equals(fragment.btnPlay.getText().toString()));
        assertTrue(fragment.btnPlay.isEnabled());
        assertEquals("STOPPED", service.getState());
    }

    @Test
    public void playLocksThenPlaysMp3AndStopStops() {
        MainActivity activity = launchWithChannel(url(mp3Station));
        MainFragment fragment = activity.getMainFragment();

        fragment.btnPlay.performClick();
        // While the service is starting, the Play button and the channel list stay disabled, so a
        // second request cannot be made.
        assertFalse(fragment.btnPlay.isEnabled());
        assertFalse(activity.getListView().isEnabled());
        deliverStartCommand();
        Wait.until("PLAYING", () -> "Stop".equals(fragment.btnPlay.getText().toString()));
        assertTrue(fragment.btnPlay.isEnabled());
        assertTrue(activity.getListView().isEnabled());
        assertEquals(View.VISIBLE, fragment.btnMetaDetails.getVisibility());

        // In PLAYING the same button stops: it only asks Robolectric to stop the service, and
        // destroy() then runs the service's onDestroy as Android would.
        fragment.btnPlay.performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(RadioService.class.getName(), stopped.getComponent().getClassName());
        serviceController.destroy();
        assertStopped(fragment);
    }

    @Test
    public void playsAnAacStream() {
        MainFragment fragment = playAndWait(launchWithChannel(url(aacStation)));
        assertEquals("audio/aac", fragment.tvContentType.getText().toString());
    }

    @Test
    public void tappingAChannelStoresItsUrlAndPlaysFromIt() {
        DBManager db = new DBManager(app);
        db.open();
        db.addChannel(url(mp3Station), "MP3 here");
        db.addChannel(url(aacStation), "AAC here");
        MainActivity activity = launchWithChannel(url(mp3Station));
        ListView list = activity.getListView();
        // Only the two added rows appear, so the default channels are not seeded into a database
        // that already has rows.
        Wait.until("the channels", () -> list.getAdapter().getCount() == 2);

        // Tapping row 1 both stores its URL as the selected channel and asks for the service to
        // start, which deliverStartCommand then needs.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        assertEquals(url(aacStation), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(Const.SP_SELECTED_URL, ""));
        deliverStartCommand();
        MainFragment fragment = activity.getMainFragment();
        Wait.until("the AAC station", () -> "audio/aac".equals(fragment.tvContentType.getText().toString()));
        Wait.until("PLAYING", () -> "Stop".equals(fragment.btnPlay.getText().toString()));
        assertEquals(url(aacStation).replace("127.0.0.1", "localhost"), fragment.tvUrl.getText().toString());
    }

    @Test
    public void streamDetailsTitleCopyAndNotificationComeFromTheStation() {
        MainFragment fragment = playAndWait(launchWithChannel(url(mp3Station)));
        Wait.until("the track title", () -> "First song".equals(fragment.tvTrackTitle.getText().toString()));

        // These values come from the station's response headers, which are reported as metadata
        // before decoding starts.
        assertEquals("Stand-in Station", fragment.tvName.getText().toString());
        assertEquals("Test tones", fragment.tvGenre.getText().toString());
        assertEquals("32", fragment.tvBitRate.getText().toString());
        assertEquals("audio/mpeg", fragment.tvContentType.getText().toString());
        assertEquals("samplerate=22050;channels=1;bitrate=32", fragment.tvAudioInfo.getText().toString());
        assertEquals("A local station for trying the player", fragment.tvDescription.getText().toString());
        assertEquals("StandInStation/1.0", fragment.tvServer.getText().toString());
        assertEquals(View.VISIBLE, fragment.tvNowPlaying.getVisibility());
        assertEquals(View.VISIBLE, fragment.btnCopyToClipboard.getVisibility());

        // Copying puts the current title on the clipboard and confirms with a toast.
        fragment.btnCopyToClipboard.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("First song", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.toast_copied), ShadowToast.getTextOfLatestToast());

        // The notification under RadioService.NOTIFICATION_ID carries the station name and the
        // title, and tapping it opens MainActivity.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(RadioService.NOTIFICATION_ID);
        assertEquals("Stand-in Station", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("First song", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The details panel starts hidden, and each tap on the details button toggles it.
        assertFalse(fragment.svDetails.isShown());
        fragment.btnMetaDetails.performClick();
        assertTrue(fragment.svDetails.isShown());
        fragment.btnMetaDetails.performClick();
        assertFalse(fragment.svDetails.isShown());
    }

    @Test
    public void anActivityResumedWhileTheServicePlaysGetsTheWholeSnapshot() {
        playAndWait(launchWithChannel(url(mp3Station)));
        // Waiting for a state past STARTED and for the stored title makes sure the snapshot the
        // new activity receives is complete.
        Wait.until("the track title", () -> !service.getState().equals("STARTED")
                && ReflectionHelpers.getField(service, "metaTrackTitle").equals("First song"));
        // ActivityManager is made to report RadioService as running before the second activity is
        // built; that activity then shows the service's state without another start being
        // delivered.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RadioService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainFragment fragment = controller.get().getMainFragment();
        Wait.until("the snapshot", () -> "Stand-in Station".equals(fragment.tvName.getText().toString()));
        assertEquals("Stop", fragment.btnPlay.getText().toString());
        assertEquals("First song", fragment.tvTrackTitle.getText().toString());
        assertEquals("audio/mpeg", fragment.tvContentType.getText().toString());

        // leaving keeps a playing service, and stops an idle one
        controller.pause();
        // Pausing while the service plays records no stop request.
        assertNull(shadowOf(app).getNextStoppedService());
        controller.resume();
        // Resume binds again; once stop(true) leaves the service idle, the next pause asks to stop
        // it.
        Wait.until("the rebind", () -> controller.get().getService() != null);
        service.stop(true);
        controller.pause();
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void audioFocusLossStopsDuckLowersAndGainPlaysAgain() {
        MainFragment fragment = playAndWait(launchWithChannel(url(mp3Station)));
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // The listener is the one the service passed with its last focus request; the track is the
        // service's current AudioTrack.
        AudioTrack track = ReflectionHelpers.getField(service, "audioTrack");

        // Ducking lowers the track's volume to 0.1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertStopped(fragment);

        // Regaining focus plays again with no new start command, which is why the wait below needs
        // no deliverStartCommand.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Wait.until("PLAYING again", () -> "Stop".equals(fragment.btnPlay.getText().toString()));
    }

    @Test
    public void unpluggedHeadphonesStopTheService() {
        MainFragment fragment = playAndWait(launchWithChannel(url(mp3Station)));
        NoisyReceiver receiver = ReflectionHelpers.getField(service, "noisyReceiver");
        // The receiver is registered once playback runs.
        assertTrue(receiver.isRegistered());

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The broadcast reaches the receiver only when the main looper runs, and the receiver's
        // stopService call is then recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(RadioService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        serviceController.destroy();
        assertStopped(fragment);
        // destroy() unregisters the receiver and clears its flag, leaving no receiver for the
        // noisy action.
        assertFalse(receiver.isRegistered());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).isEmpty());
    }

    @Test
    public void exitStopsAPlayingRadioButNotAStartingOne() throws Exception {
        MainActivity activity = launchWithChannel(url(mp3Station));
        playAndWait(activity);
        // stopRadio() asks to stop a playing service.
        activity.stopRadio();
        assertNotNull(shadowOf(app).getNextStoppedService());
        serviceController.destroy();

        // a server that takes the connection and never answers keeps the player STARTED
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With a backlog of 1 on the loopback address, the connection is accepted but nothing
            // is ever written back, so the player's status read blocks and the service stays
            // STARTED.
            MainActivity waiting = launchWithChannel("http://127.0.0.1:" + silent.getLocalPort() + "/");
            waiting.getMainFragment().btnPlay.performClick();
            deliverStartCommand();
            Wait.until("the service bound", () -> waiting.getService() != null);
            assertEquals("STARTED", waiting.getService().getRadioState());
            waiting.stopRadio();
            // stopRadio() leaves a starting service alone, so no stop is recorded.
            assertNull(shadowOf(app).getNextStoppedService());
        }
    }

    @Test
    public void aStreamThatCantBePlayedShowsWhyAndStops() throws Exception {
        int closedPort;
        // Opening and then closing a socket yields a local port with no listener, so connecting to
        // it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        MainActivity activity = launchWithChannel("http://127.0.0.1:" + closedPort + "/");
        activity.getMainFragment().btnPlay.performClick();
        deliverStartCommand();

        Wait.until("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast text begins with a fixed prefix, followed by the exception's message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                .startsWith("Unable to play this stream. Connection refused"));
        assertStopped(activity.getMainFragment());

        // many I/O failures carry no message
        service.playerException(new java.io.IOException());
        // The failure report is handled on the main looper, so the looper is idled before the
        // toast is read; an exception without a message shows as null after the prefix.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Unable to play this stream. null", ShadowToast.getTextOfLatestToast());
        assertEquals("STOPPED", service.getState());
    }
}
