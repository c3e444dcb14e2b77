/*
 * Replacement, written for this project, of the stream decoder library's player: no registry
 * serves that library. Only the members that RadioService uses. It hands the decoding to served
 * decoders: JLayer for MP3, JAAD (javasound-aac) for AAC in ADTS frames.
 */
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

/**
 * Plays one radio stream on its own thread: connects through the "icy" protocol, reports the
 * response headers and the in-stream titles as metadata, decodes the audio and writes it to an
 * AudioTrack.
 */
public class MultiPlayer {

    private volatile PlayerCallback callback;
    private volatile boolean stopped = false;
    private volatile InputStream stream;

    private AudioTrack track;
    private int capacityMs; // the size of the track's buffer
    private long framesWritten = 0;

    /** After null, the player calls nothing. */
    public void setPlayerCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    public void playAsync(final String url) {
        new Thread(new Runnable() {
            public void run() {
                play(url);
            }
        }, "MultiPlayer").start();
    }

    /** Ends the playback; the player's thread then reports playerStopped. */
    public void stop() {
        stopped = true;
        InputStream in = stream;
        if (in != null) {
            try {
                in.close(); // wakes the thread up from a blocked read
            } catch (IOException ignored) {
            }
        }
    }

    private void play(String url) {
        try {
            // the handler of the "icy" protocol connects, also to servers that answer "ICY 200 OK"
            URLConnection connection = new URL(url.replaceFirst("^http:", "icy:")).openConnection();
            InputStream in = connection.getInputStream();
            stream = in;
            if (stopped) in.close();
            PlayerCallback cb = callback;
            if (cb != null) cb.playerStarted();

            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                for (String value : header.getValue()) {
                    cb = callback;
                    if (cb != null) cb.playerMetadata(header.getKey(), value);
                }

            int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInterval > 0) in = new MetadataFilter(in, metaInterval);

            String type = String.valueOf(connection.getContentType()).toLowerCase();
            if (type.startsWith("audio/mpeg")) playMp3(in);
            else if (type.startsWith("audio/aac")) playAac(in);
            else throw new IOException("Unsupported content type: " + type);
            if (framesWritten == 0 && !stopped) throw new IOException("No audio in the stream");
            cb = callback;
            if (cb != null) cb.playerStopped(track == null ? 0 : (int) (framesWritten * 1000 / track.getSampleRate()));
        } catch (Throwable t) {
            PlayerCallback cb = callback;
            if (cb != null) {
                if (stopped) cb.playerStopped(0);
                else cb.playerException(t.getMessage() == null ? new Exception(t.toString(), t) : t);
            }
        } finally {
            if (track != null) track.release();
            InputStream in = stream;
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void playMp3(InputStream in) throws Exception {
        Bitstream bitstream = new Bitstream(in);
        Decoder decoder = new Decoder();
        Header header;
        while (!stopped && (header = bitstream.readFrame()) != null) {
            SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            short[] pcm = samples.getBuffer();
            byte[] bytes = new byte[samples.getBufferLength() * 2];
            for (int i = 0; i < samples.getBufferLength(); i++) { // 16 bit little-endian
                bytes[2 * i] = (byte) pcm[i];
                bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
            }
            write(bytes, decoder.getOutputFrequency(), decoder.getOutputChannels());
            bitstream.closeFrame();
        }
    }

    private void playAac(InputStream in) throws Exception {
        ADTSDemultiplexer adts = new ADTSDemultiplexer(in);
        net.sourceforge.jaad.aac.Decoder decoder = net.sourceforge.jaad.aac.Decoder.create(adts.getDecoderInfo());
        net.sourceforge.jaad.SampleBuffer samples = new net.sourceforge.jaad.SampleBuffer();
        samples.setBigEndian(false);
        while (!stopped) {
            byte[] frame;
            try {
                frame = adts.readNextFrame();
            } catch (java.io.EOFException end) {
                return;
            }
            decoder.decodeFrame(frame, samples);
            write(samples.getData(), samples.getSampleRate(), samples.getChannels());
        }
    }

    // writes 16 bit PCM to the track, made for the stream's rate and channels on the first call
    private void write(byte[] pcm, int sampleRate, int channels) {
        if (stopped || pcm.length == 0) return;
        if (track == null) {
            int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int size = Math.max(AudioTrack.getMinBufferSize(sampleRate, config, AudioFormat.ENCODING_PCM_16BIT),
                    sampleRate * channels * 2 / 2); // at least half a second
            capacityMs = (int) ((long) size / (2 * channels) * 1000 / sampleRate);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, config,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            PlayerCallback cb = callback;
            if (cb != null) cb.playerAudioTrackCreated(track);
            track.play();
        }
        int written = track.write(pcm, 0, pcm.length);
        if (written <= 0) return;
        framesWritten += written / (2 * channels);
        int bufferedMs = (int) ((framesWritten - track.getPlaybackHeadPosition()) * 1000 / sampleRate);
        PlayerCallback cb = callback;
        if (cb != null)
            cb.playerPCMFeedBuffer(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING, bufferedMs, capacityMs);
    }

    /**
     * Takes out the metadata block that follows every metaInterval bytes of audio and reports its
     * StreamTitle.
     */
    private class MetadataFilter extends FilterInputStream {

        private final int metaInterval;
        private int audioLeft;

        MetadataFilter(InputStream in, int metaInterval) {
            super(in);
            this.metaInterval = metaInterval;
            this.audioLeft = metaInterval;
        }

        @Override
        public int read() throws IOException {
            if (audioLeft == 0) readMetadata();
            int b = in.read();
            if (b >= 0) audioLeft--;
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (audioLeft == 0) readMetadata();
            int count = in.read(buffer, offset, Math.min(length, audioLeft));
            if (count > 0) audioLeft -= count;
            return count;
        }

        private void readMetadata() throws IOException {
            audioLeft = metaInterval;
            int size = in.read();
            if (size <= 0) return; // the end of the stream, or no new metadata
            byte[] block = new byte[size * 16];
            try {
                new DataInputStream(in).readFully(block);
            } catch (java.io.EOFException end) {
                throw new IOException("The stream ended within its metadata");
            }
            String metadata = new String(block, StandardCharsets.UTF_8);
            int start = metadata.indexOf("StreamTitle='");
            if (start < 0) return;
            start += "StreamTitle='".length();
            int end = metadata.indexOf("';", start);
            if (end < 0) end = Math.max(start, metadata.lastIndexOf('\''));
            PlayerCallback cb = callback;
            if (cb != null) cb.playerMetadata("StreamTitle", metadata.substring(start, end));
        }
    }
}
