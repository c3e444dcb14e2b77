/*
 * Reacts to audio focus changes for the radio service by changing the volume of the given
 * AudioTrack, stopping playback or starting it again.
 */
package com.zenritec.simpleradioplayer.noisecontrol;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.zenritec.simpleradioplayer.RadioService;
import com.zenritec.simpleradioplayer.containers.Const;

public class AFCListener implements AudioManager.OnAudioFocusChangeListener {

    private RadioService radioService;
    private AudioTrack audioTrack;

    public AFCListener(RadioService service, AudioTrack track) {

        audioTrack = track;
        radioService = service;

    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {

            // On regaining focus, restores full volume if a track exists and the service is not
            // stopped; otherwise it asks the service to start playing.
            case (AudioManager.AUDIOFOCUS_GAIN):
                if (audioTrack != null && !radioService.getState().equals(Const.STATE_STOPPED)) {
                    audioTrack.setVolume(1.0f);
                } else {
                    radioService.play();
                }
                break;

            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK):
                // Ducks the track to a tenth of full volume while another app briefly needs audio.
                audioTrack.setVolume(0.1f);
                break;

            // Transient loss and permanent loss are handled the same way: playback is stopped only
            // when the track is currently playing.
            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT):
                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    radioService.stop(false);
                }
                break;

            case (AudioManager.AUDIOFOCUS_LOSS):
                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    radioService.stop(false);
                }
                break;

        }

    }
}
