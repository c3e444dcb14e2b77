package com.zenritec.simpleradioplayer.noisecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.zenritec.simpleradioplayer.RadioService;

/**
 * Stops the radio when the headphones are unplugged, so the stream does not go on through the
 * speaker. RadioService keeps the registration state here to never unregister it twice.
 */
public class NoisyReceiver extends BroadcastReceiver {

    private boolean registered = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            // The same as the Stop button: the service's onDestroy() releases the player.
            context.stopService(new Intent(context, RadioService.class));
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
