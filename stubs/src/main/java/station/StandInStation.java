/*
 * Stand-in radio station, written for this project so that the player can be tried and tested on
 * this machine, where the default channels' servers can't be reached. It is not part of the app.
 *
 * Usage: StandInStation PORT AUDIO_FILE [TITLE ...]
 * It listens on 127.0.0.1:PORT and sends the MP3 or AAC (ADTS) file in a loop, at the file's own
 * bit rate, as a server of the ICY protocol does; each loop of the file carries the next title.
 */
package station;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;

/**
 * Serves one audio file in an endless loop to each client on the loopback port, paced to the
 * file's own byte rate. The constructor reads the whole file and sums its MP3 frame durations, or
 * counts its ADTS frames at 1024 samples each, to get bytes per second. It then starts a daemon
 * thread that accepts connections until close(), giving each its own thread. serve() reads the
 * request headers and answers with ICY headers. If the client sent "icy-metadata: 1", it inserts a
 * StreamTitle block every half second of audio, padded to 16-byte units after a leading count of
 * units. Audio goes out in tenth-of-a-second chunks, with the first second sent without waiting.
 */
public class StandInStation implements Closeable {

    private final ServerSocket server;
    private final byte[] audio;
    private final String contentType;
    private final String[] titles;
    private int sampleRate;
    private int channels;
    private final int bytesPerSecond;

    /** Port 0 takes a free port; see getPort(). */
    public StandInStation(int port, File audioFile, String... titles) throws IOException {
        this.audio = Files.readAllBytes(audioFile.toPath());
        this.titles = titles;
        boolean mp3 = audioFile.getName().toLowerCase().endsWith(".mp3");
        contentType = mp3 ? "audio/mpeg" : "audio/aac";
        long durationMs = mp3 ? mp3DurationMs() : aacDurationMs();
        if (durationMs <= 0) throw new IOException("No audio frames in " + audioFile);
        bytesPerSecond = (int) Math.max(1, audio.length * 1000L / durationMs);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            public void run() {
                acceptListeners();
            }
        }, "StandInStation");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private long mp3DurationMs() throws IOException {
        Bitstream bitstream = new Bitstream(new ByteArrayInputStream(audio));
        double ms = 0;
        try {
            for (Header header = bitstream.readFrame(); header != null; header = bitstream.readFrame()) {
                sampleRate = header.frequency();
                channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
                ms += header.ms_per_frame();
                bitstream.closeFrame();
            }
        } catch (Exception e) {
            throw new IOException("Not an MP3 file: " + e, e);
        }
        return (long) ms;
    }

    private long aacDurationMs() throws IOException {
        ADTSDemultiplexer adts = new ADTSDemultiplexer(new ByteArrayInputStream(audio));
        sampleRate = adts.getSampleFrequency();
        channels = adts.getChannelCount();
        long frames = 0;
        try {
            while (true) {
                adts.readNextFrame();
                frames++;
            }
        } catch (java.io.EOFException end) {
            return frames * 1024 * 1000 / sampleRate; // an AAC frame holds 1024 samples
        }
    }

    private void acceptListeners() {
        while (!server.isClosed()) {
            try {
                final Socket listener = server.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(listener);
                    }
                }, "StandInStation listener").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket listener) {
        try (Socket socket = listener) {
            BufferedReader request = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean metadata = false;
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
                metadata |= line.equalsIgnoreCase("icy-metadata: 1");
            int metaInterval = Math.max(1, bytesPerSecond / 2); // a title block twice a second
            int kbps = bytesPerSecond * 8 / 1000;

            OutputStream out = socket.getOutputStream();
            out.write(("ICY 200 OK\r\n"
                    + "Content-Type: " + contentType + "\r\n"
                    + "icy-name: Stand-in Station\r\n"
                    + "icy-genre: Test tones\r\n"
                    + "icy-br: " + kbps + "\r\n"
                    + "icy-url: http://localhost:" + getPort() + "/\r\n"
                    + "icy-description: A local station for trying the player\r\n"
                    + "ice-audio-info: samplerate=" + sampleRate + ";channels=" + channels
                    + ";bitrate=" + kbps + "\r\n"
                    + "Server: StandInStation/1.0\r\n"
                    + (metadata ? "icy-metaint: " + metaInterval + "\r\n" : "")
                    + "\r\n").getBytes(StandardCharsets.ISO_8859_1));

            long start = System.currentTimeMillis();
            long sent = 0;
            int untilMeta = metadata ? metaInterval : Integer.MAX_VALUE;
            for (int loop = 0; !server.isClosed(); loop++) {
                String title = titles.length == 0 ? "" : titles[loop % titles.length];
                for (int pos = 0; pos < audio.length; ) {
                    int count = Math.min(audio.length - pos, Math.min(untilMeta, Math.max(1, bytesPerSecond / 10)));
                    out.write(audio, pos, count);
                    pos += count;
                    sent += count;
                    untilMeta -= count;
                    if (untilMeta == 0) {
                        out.write(metadataBlock(title));
                        untilMeta = metaInterval;
                    }
                    // at the file's bit rate, after a first second sent at once to fill the buffer
                    long wait = start + sent * 1000 / bytesPerSecond - 1000 - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // the listener went away
        }
    }

    private static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: StandInStation PORT AUDIO_FILE [TITLE ...]");
            System.exit(2);
        }
        String[] titles = new String[args.length - 2];
        System.arraycopy(args, 2, titles, 0, titles.length);
        StandInStation station = new StandInStation(Integer.parseInt(args[0]), new File(args[1]), titles);
        System.out.println("Stand-in station on http://127.0.0.1:" + station.getPort() + "/");
        Thread.currentThread().join();
    }
}
