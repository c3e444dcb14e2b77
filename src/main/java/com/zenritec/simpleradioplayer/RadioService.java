package com.zenritec.simpleradioplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;
import com.zenritec.simpleradioplayer.containers.Const;
import com.zenritec.simpleradioplayer.containers.UpdatesContainer;
import com.zenritec.simpleradioplayer.interfaces.IRadioServiceCallback;
import com.zenritec.simpleradioplayer.interfaces.IRadioServiceListenerCallback;
import com.zenritec.simpleradioplayer.noisecontrol.AFCListener;
import com.zenritec.simpleradioplayer.noisecontrol.NoisyReceiver;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;

/**
 * Started foreground service that owns the stream player. It keeps state as "STOPPED", "STARTED"
 * or "PLAYING" and pushes every state or metadata change to the one registered listener.
 */
public class RadioService extends Service implements PlayerCallback {

    // for the program notification
    public static final int NOTIFICATION_ID = 1; // program notification code
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Supplied by the player through playerAudioTrackCreated(); it belongs to the current player
     * only.
     */
    private AudioTrack audioTrack = null; // required to stop playing programmatically and set on the audio focus
    private IRadioServiceListenerCallback activityListener; // a listener for communicating with an activity
    private MultiPlayer player; // player object
    private AFCListener afcListenerMusic; // a receiver for audio focus
    private AudioManager audioManager; // object to receive audio focus permition
    /**
     * The receiver is registered only while an audio track exists. Its flag prevents a second
     * unregisterReceiver(), which would throw IllegalArgumentException.
     */
    private NoisyReceiver noisyReceiver = new NoisyReceiver(); // used to avoid buzz and beeps in headphones when disconnected
    private IntentFilter noisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY); // noisyReceiver
    private Notification notification = null; // the program notification

    // from the radio stream...
    private String state = Const.STATE_STOPPED;
    private String metaContentType = ""; // content type of the stream
    private String metaAudioInfo = ""; // audio info of the stream
    private String metaBitRate = ""; // bit rate of the stream
    private String metaDescription = ""; // description of the stream
    private String metaGenre = ""; // genre of the stream
    private String metaName = ""; // name of the stream
    private String metaUrl = ""; // site of the stream radio
    private String metaServer = ""; // server info
    private String metaTrackTitle = ""; // the track title

    private LocalBinder binder = new LocalBinder(); // mediator for an activity

    /**
     * The URL stream handler factory is process-wide and can be set only once, so later service
     * instances reach the catch in registerICYHandler().
     */
    public RadioService() { registerICYHandler(); } // constructor

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    } // onBind

    @Override
    public void onDestroy() {
        // kill all UI Radio stuff
        stop(true);

        // kill the notification
        if (notification != null) {
            // remove the notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
            notification = null;
        }
        super.onDestroy();
    } // onDestroy

    /**
     * In-process binder handed to MainActivity. Only one listener is held at a time.
     */
    public class LocalBinder extends Binder implements IRadioServiceCallback {

        @Override
        public void registerActivity(Activity activity, IRadioServiceListenerCallback listener) {
            // A new registration replaces any previous listener.
            activityListener = listener;
            ArrayList<UpdatesContainer> updates = new ArrayList<UpdatesContainer>();
            // State goes first so the fragment sets its buttons before the track title and
            // metadata are applied.
            updates.add(new UpdatesContainer(Const.UPDATE_STATE, state));
            updates.add(new UpdatesContainer(Const.UPDATE_TRACK_TITLE, metaTrackTitle));
            updates.add(new UpdatesContainer(Const.UPDATE_CONTENT_TYPE, metaContentType));
            updates.add(new UpdatesContainer(Const.UPDATE_AUDIO_INFO, metaAudioInfo));
            updates.add(new UpdatesContainer(Const.UPDATE_BIT_RATE, metaBitRate));
            updates.add(new UpdatesContainer(Const.UPDATE_DESCRIPTION, metaDescription));
            updates.add(new UpdatesContainer(Const.UPDATE_GENRE, metaGenre));
            updates.add(new UpdatesContainer(Const.UPDATE_NAME, metaName));
            updates.add(new UpdatesContainer(Const.UPDATE_URL, metaUrl));
            updates.add(new UpdatesContainer(Const.UPDATE_SERVER, metaServer));
            sendUpdatesToUI(updates);
        } // registerActivity

        @Override
        public void unregisterActivity(Activity activity) {
            // The activity argument is ignored; whatever listener is registered gets cleared.
            activityListener = null;
        } // unregisterActivity

        @Override
        public String getRadioState() {
            return state;
        } // getRadioState

    } // class LocalBinder extends Binder implements IRadioServiceCallback

    // handle the ICY protocol extensions to the HTTP protocol
    private void registerICYHandler() {
        try {
            // Throws an Error if a factory is already set for this process; it is caught below,
            // and the existing factory stays in effect.
            URL.setURLStreamHandlerFactory( new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler( String protocol ) {
                    Log.d("appdev.LOG_TAG", "Asking for stream handler for protocol: '" + protocol + "'");
                    // Returning null makes java.net.URL fall back to its default handler for every
                    // other protocol.
                    if ("icy".equals(protocol) ) return new IcyURLStreamHandler();
                    return null;
                }
            });
        }
        catch( Throwable t ) {
            Log.w("appdev.LOG_TAG", "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }
    } // registerICYHandler

    // create the program notification
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is built once per service lifetime. Later start commands, such as a
        // channel change, only restart playback.
        if (notification == null) {
            // load the notification
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_default))
                    .setWhen(0)
                    .setSmallIcon(R.mipmap.ic_launcher);

            // intent to call the main activity when a user taps on the notification
            Intent openApp = new Intent(this, MainActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, openApp, 0 );
            notificationBuilder.setContentIntent(pIntent);

            // build the notification and add it to a service
            notification = notificationBuilder.build();
            // Running in the foreground with the notification keeps playback alive while no
            // activity is bound.
            startForeground(NOTIFICATION_ID, notification);
        }
        play(); // play the stream
        // START_STICKY asks the system to recreate the service after killing it; onStartCommand
        // then plays again using the stored URL.
        return START_STICKY; // return status
    } // onStartCommand

    public void stop(boolean abandonAFCL) {
        // false keeps the audio focus request; onDestroy passes true.
        releasePlayer(abandonAFCL);
        setState(Const.STATE_STOPPED);
    } // stop

    public void play() {
        // Report STARTED before swapping players so the UI locks. releasePlayer() then detaches
        // the old player and clears its metadata, and abandons audio focus.
        setState(Const.STATE_WAIT);
        releasePlayer(true);

        // start a new player object
        player = new MultiPlayer();
        player.setPlayerCallback(this);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The station URL comes from SP_SELECTED_URL, with a built-in URL when nothing is stored.
        player.playAsync(sp.getString(Const.SP_SELECTED_URL, Const.DEFAULT_RADIO_STREAM));
    } // play

    // kill the player object
    private void releasePlayer(boolean abandonAFCL) {
        if (player != null) {
            // pause() and flush() drop buffered audio at once. They are called only on an
            // initialized track, because pause() otherwise throws IllegalStateException.
            if (audioTrack != null)
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.pause(); // stop buffer reading
                    audioTrack.flush(); // kill the buffer
                }
            // The callback is detached before stop() so the old player's stop or metadata
            // callbacks cannot overwrite the state of its replacement.
            player.setPlayerCallback(null);
            player.stop();
            player = null;
        }

        // cancel receiving of audio focus permit
        if (afcListenerMusic != null && abandonAFCL)
            audioManager.abandonAudioFocus(afcListenerMusic);

        // unregister the headset receiver
        if (noisyReceiver.isRegistered()) {
            // Without this flag check, a second release would call unregisterReceiver() twice.
            unregisterReceiver(noisyReceiver);
            noisyReceiver.setRegistered(false);
        }

        // reset the track title and the notification text
        setMetaTrackTitle("");

        // kill the meta-data
        setMetaContentType("");
        // Every metadata field is reset and sent as an empty string, so the UI clears its fields
        // too.
        setMetaAudioInfo("");
        setMetaBitRate("");
        setMetaDescription("");
        setMetaGenre("");
        setMetaName("");
        setMetaUrl("");
        setMetaServer("");
    } // releasePlayer

    // update the player state
    @Override
    public void playerStarted() {
        // Player callbacks arrive off the main thread; setState() posts the change to the UI.
        setState(Const.STATE_WAIT);
    } // playerStarted

    // update the player state, checking by the player audio buffer capacity
    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
        // This callback fires on every buffer feed, so the state check sends PLAYING once per
        // transition instead of flooding the UI.
        if (isPlaying && !state.equals(Const.STATE_PLAYING)) {
            setState(Const.STATE_PLAYING);
        }
    } // playerPCMFeedBuffer

    // update the player state and clear the track title
    @Override
    public void playerStopped(int perf) {
        // Only the track title is cleared here; the other metadata stays until releasePlayer().
        setMetaTrackTitle("");
        setState(Const.STATE_STOPPED);
    } // playerStopped

    // update the player state and show message about a player problem
    @Override
    public void playerException(final Throwable throwable) {
        try {
            // Callbacks run on player threads, and a Toast must be shown from the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), "Unable to play this stream. " + throwable.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
        setState(Const.STATE_STOPPED);
        Log.d("appdev.LOG_TAG", "playerException: " + throwable.getMessage());
    } // playerException

    // store a meta-data value received from the stream and send it to the UI
    @Override
    public void playerMetadata(String key, String value) {
        // Null keys are skipped. Keys not listed are ignored.
        if (key != null) {
            if (key.equals(Const.META_TRACK_TITLE))
                setMetaTrackTitle(value);
            else if (key.equals(Const.META_CONTENT_TYPE))
                setMetaContentType(value);
            else if (key.equals(Const.META_AUDIO_INFO))
                setMetaAudioInfo(value);
            else if (key.equals(Const.META_BIT_RATE))
                setMetaBitRate(value);
            else if (key.equals(Const.META_DESCRIPTION))
                setMetaDescription(value);
            else if (key.equals(Const.META_GENRE))
                setMetaGenre(value);
            else if (key.equals(Const.META_NAME))
                setMetaName(value);
            else if (key.equals(Const.META_URL))
                setMetaUrl(value);
            else if (key.equals(Const.META_SERVER))
                setMetaServer(value);
        }
    } // playerMetadata

    // get the audio track object
    @Override
    public void playerAudioTrackCreated(AudioTrack audioTrack) {
        // This runs once per new player, so audio focus is requested and the noisy receiver
        // registered each time playback starts.
        this.audioTrack = audioTrack;

        // creating of audio focus receiver and prohibit another
        // applications to play sound while the radio stream is on
        afcListenerMusic = new AFCListener(this, audioTrack);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.requestAudioFocus(afcListenerMusic, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // register the headset receiver policy
        registerReceiver(noisyReceiver, noisyIntentFilter);
        noisyReceiver.setRegistered(true);
    } // playerAudioTrackCreated

    // set and send the new program state to the main UI
    private void setState(String newState) {
        // Assign before sending so getRadioState() and the posted update agree.
        state = newState;
        sendUpdatesToUI(makeArrayList(Const.UPDATE_STATE, state));
    } // setState

    // set the track title of the radio stream
    public void setMetaTrackTitle(String metaTrackTitle) {
        // An empty title reverts the notification to the default text. It is rebuilt and re-posted
        // under NOTIFICATION_ID, which replaces the foreground notification in place.
        this.metaTrackTitle = metaTrackTitle;
        sendUpdatesToUI(makeArrayList(Const.UPDATE_TRACK_TITLE, metaTrackTitle));
        if (notification != null) {
            if (metaTrackTitle.equals(""))
                notificationBuilder.setContentText(getString(R.string.notification_default));
            else
                notificationBuilder.setContentText(metaTrackTitle);
            notification = notificationBuilder.build();
            // notify the service notification of a changing
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    } // setMetaTrackTitle

    // update values of the meta-data
    public void setMetaContentType(String metaContentType) {
        this.metaContentType = metaContentType;
        sendUpdatesToUI (makeArrayList(Const.UPDATE_CONTENT_TYPE, metaContentType));
    } // setMetaContentType

    public void setMetaAudioInfo(String metaAudioInfo) {
        this.metaAudioInfo = metaAudioInfo;
        sendUpdatesToUI (makeArrayList(Const.UPDATE_AUDIO_INFO, metaAudioInfo));
    } // setMetaAudioInfo

    public void setMetaBitRate(String metaBitRate) {
        this.metaBitRate = metaBitRate;
        sendUpdatesToUI (makeArrayList(Const.UPDATE_BIT_RATE, metaBitRate));
    } // setMetaBitRate

    public void setMetaDescription(String metaDescription) {
        this.metaDescription = metaDescription;
        sendUpdatesToUI (makeArrayList(Const.UPDATE_DESCRIPTION, metaDescription));
    } // setMetaDescription

    public void setMetaGenre(String metaGenre) {
        this.metaGenre = metaGenre;
        sendUpdatesToUI (makeArrayList(Const.UPDATE_GENRE, metaGenre));
    } // setMetaGenre

    public void setMetaName(String metaName) {
        this.metaName = metaName;
        sendUpdatesToUI (makeArrayList(Const.UPDATE_NAME, metaName));
        // Same rule as the track title: an empty name restores the app name as the notification
        // title.
        if (notification != null) {
            if (metaName.equals(""))
                notificationBuilder.setContentTitle(getString(R.string.app_name));
            else
                notificationBuilder.setContentTitle(metaName);
            notification = notificationBuilder.build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    } // setMetaName

    public void setMetaUrl(String metaUrl) {
        this.metaUrl = metaUrl;
        sendUpdatesToUI (makeArrayList(Const.UPDATE_URL, metaUrl));
    } // setMetaUrl

    public void setMetaServer(String metaServer) {
        this.metaServer = metaServer;
        sendUpdatesToUI (makeArrayList(Const.UPDATE_SERVER, metaServer));
    } // metaServer

    public String getState() { return state; }

    // create a list of received updates from a player
    private ArrayList<UpdatesContainer> makeArrayList (Integer key, String value){
        // One-entry update batch; registerActivity() is the only place that sends a full batch.
        ArrayList<UpdatesContainer> updates = new ArrayList<UpdatesContainer>();
        updates.add(new UpdatesContainer(key, value));
        return updates;
    } // makeArrayList

    // send the list of updates to the main UI
    private void sendUpdatesToUI(final ArrayList<UpdatesContainer> updates) {
        // The listener is checked again inside the Runnable because it may be unregistered between
        // posting and running. Updates dropped while nobody is registered are not queued; the
        // snapshot on the next registration covers them.
        if (activityListener != null) {
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (activityListener != null) activityListener.updateUI(updates);
                    }
                });
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    } // sendUpdatesToUI

} // class RadioService extends Service implements PlayerCallback
