package com.zenritec.simpleradioplayer;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zenritec.simpleradioplayer.containers.Const;
import com.zenritec.simpleradioplayer.containers.UpdatesContainer;
import com.zenritec.simpleradioplayer.interfaces.IRadioServiceCallback;
import com.zenritec.simpleradioplayer.interfaces.IRadioServiceListenerCallback;
import com.zenritec.simpleradioplayer.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Shows the player UI and binds to RadioService only while visible. Whether the service keeps
 * running depends on the radio state, not on whether this activity is bound.
 */
public class MainActivity extends BaseActivity {
    private IRadioServiceCallback service = null; // service object
    private boolean isBind = false; // checks is binded
    private ServiceConnection svcConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // This cast works only because the service runs in-process and its LocalBinder
            // implements IRadioServiceCallback.
            service = (IRadioServiceCallback) binder;
            // Registering makes the service push a full snapshot of its state and metadata, so the
            // UI catches up after every rebind.
            service.registerActivity(getMainActivity(), listener);
            isBind = true;
        }

        // Android calls this only when the service connection is lost unexpectedly, not on
        // unbindService().
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // if the app was stopped, for instance after back-button-press, do stop the service
            if (service != null)
                if (service.getRadioState().equals(Const.STATE_STOPPED)) { // checks if the service is stopped
                    Intent intent = new Intent(getMainActivity(), RadioService.class);
                    stopService(intent);
                }
            service = null;
            isBind = false;
        }
    }; // service connection

    // binds svcConn and register an activity in the service
    @Override
    protected void onResume() {
        super.onResume();
        // BIND_IMPORTANT without BIND_AUTO_CREATE never creates the service, so binding here only
        // attaches to one already started.
        if (isMyServiceRunning(RadioService.class)) { // checks if the service is running
            Intent intent = new Intent(this, RadioService.class);
            isBind = bindService(intent, getSvcConn(), BIND_IMPORTANT);
        }
    }

    // unbinds svcConn and unregisters the activity in the service
    @Override
    protected void onPause() {
        super.onPause();

        // unregister the activity in the service
        if (service != null) {
            // Unregister first so the service stops posting UI updates to a paused activity.
            service.unregisterActivity(this);
            // if the app was stopped, for instance after back-button-press, do stop the service
            if (service.getRadioState().equals(Const.STATE_STOPPED)) {
                // The service was started with startService(), so unbinding alone would not
                // destroy it; it must be stopped explicitly when idle.
                Intent intent = new Intent(this, RadioService.class);
                stopService(intent);
            }
        }

        // unbind svcConn
        if (isBind) {
            // Unbind failures are only logged, so pausing never crashes the activity.
            try {
                unbindService(getSvcConn());
            } catch (Exception e) {
                Log.d("appdev.LOG_TAG", "Failed to unbindService(): " + e.getMessage());
            }
            isBind = false;
            service = null;
        }
    } // onPause

    // checks if a service is running
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no limit on how many running services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    } // isMyServiceRunning

    // get the services connection object
    public ServiceConnection getSvcConn() { return svcConn;}

    // get the service object
    public IRadioServiceCallback getService() { return service; }

    // listener of a service callback
    // to get data from a service
    private IRadioServiceListenerCallback listener = new IRadioServiceListenerCallback() {
        @Override
        public void updateUI(ArrayList<UpdatesContainer> updates) {
            // Updates arrive on the main thread. The fragment may be absent, in which case the
            // whole batch is dropped.
            MainFragment mainFragment = getMainFragment();
            if (mainFragment != null) {
                for (UpdatesContainer update:updates)
                    switch (update.getKind()) {
                        // Unknown kinds are ignored.
                        case Const.UPDATE_STATE:
                            mainFragment.updateState(update.getValue());
                            break;
                        case Const.UPDATE_CONTENT_TYPE:
                            mainFragment.tvContentType.setText(update.getValue());
                            break;
                        case Const.UPDATE_AUDIO_INFO:
                            mainFragment.tvAudioInfo.setText(update.getValue());
                            break;
                        case Const.UPDATE_BIT_RATE:
                            mainFragment.tvBitRate.setText(update.getValue());
                            break;
                        case Const.UPDATE_DESCRIPTION:
                            mainFragment.tvDescription.setText(update.getValue());
                            break;
                        case Const.UPDATE_GENRE:
                            mainFragment.tvGenre.setText(update.getValue());
                            break;
                        case Const.UPDATE_NAME:
                            mainFragment.tvName.setText(update.getValue());
                            break;
                        case Const.UPDATE_URL:
                            mainFragment.tvUrl.setText(update.getValue());
                            break;
                        case Const.UPDATE_SERVER:
                            mainFragment.tvServer.setText(update.getValue());
                            break;
                        case Const.UPDATE_TRACK_TITLE:
                            mainFragment.updateTrackTitle(update.getValue());
                            break;
                    } // switch (update.getKind())
            } // if mainFragment != null
        } // updateUI
    }; // listener

    // changes the channel
    @Override
    protected void changeChannel() {
        // Set STARTED before starting the service so the play button and channel list stay locked
        // until the service reports PLAYING. startService() restarts the player with the newly
        // selected channel, and bindService() then registers this activity for updates.
        if (getMainFragment() != null)
            // change the app state to update the btnPlay in the fragment
            getMainFragment().updateState(Const.STATE_WAIT);

        // get the service intent
        Intent intent = new Intent(this, RadioService.class);

        // start the service
        // it (re)starts the player with the selected channel
        startService(intent);

        // bind to the service, get the binder and register the activity in the service
        isBind = bindService(intent, getSvcConn(), BIND_IMPORTANT);
    } // changeChannel

    // stops a radio stream
    @Override
    protected void stopRadio() {
        // Only a PLAYING service is stopped. A service still in STARTED keeps preparing.
        if (getService() != null) // check if the service is bound
            if (getService().getRadioState().equals(Const.STATE_PLAYING)) { // check if the radio is playing
                Intent intent = new Intent(this, RadioService.class);
                stopService(intent);
            }
    } // stopRadio

    /**
     * Inside the anonymous ServiceConnection, "this" is the connection, so this helper supplies
     * the activity.
     */
    private MainActivity getMainActivity() { return this; }

} // class MainActivity
