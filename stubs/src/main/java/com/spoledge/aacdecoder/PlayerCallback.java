/*
 * Replacement, written for this project, of the stream decoder library's player callback: no
 * registry serves that library. Only the members that RadioService uses.
 */
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

/**
 * Told by MultiPlayer what happens; every call comes from the player's own thread.
 */
public interface PlayerCallback {

    void playerStarted();

    /**
     * After each write of decoded audio: whether the track plays, how much audio waits in its
     * buffer and how much the buffer holds, both in milliseconds.
     */
    void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

    /** The stream ended or was stopped; the argument is the audio written in milliseconds. */
    void playerStopped(int perf);

    void playerException(Throwable t);

    /** A response header, or "StreamTitle" from the in-stream metadata. */
    void playerMetadata(String key, String value);

    void playerAudioTrackCreated(AudioTrack audioTrack);
}
