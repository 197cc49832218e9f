/*
 * Captures microphone audio as mono PCM16 frames and plays queued PCM16 chunks on the same audio
 * session, reporting each chunk only after the playback position has passed its end. start builds
 * the recorder, any effects and the track, then starts three threads. A reader hands frames to the
 * Listener. A writer moves chunks from pending into the track and then into written. A poller
 * compares the track position against each chunk's endFrame. pending, written, current,
 * writtenFrames, posBase and playedFrames are shared, and the code touches them only under lock;
 * stop joins the threads before releasing the devices.
 */
package chat.xieli.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Live call audio, native on Android: microphone in through
 * {@link AudioRecord}, playback out through {@link AudioTrack}.
 *
 * PCM16 mono frames, a queued player that reports when each chunk has
 * actually been heard, and the platform echo/noise/gain filters on the
 * microphone.
 */
final class LiveCallNativeAudio {
    /**
     * Callbacks run on worker threads: onFrame and onState on the microphone thread, onPlayed on
     * the poll thread, or on the caller of play for a chunk under two bytes.
     */
    interface Listener {
        void onFrame(byte[] pcm, long captureAt);
        void onPlayed(int chunkId, String utterance);
        void onState(String kind, String message);
    }

    private final Listener listener;
    private final Object lock = new Object();
    /**
     * Volatile because all three worker loops poll it to decide when to exit, while stop clears it
     * from another thread.
     */
    private volatile boolean running = false;
    private AudioRecord record;
    private AudioTrack track;
    /**
     * Turns frame counts into milliseconds and elapsed timestamp time into frames; taken from
     * playRate on each start.
     */
    private int outputRate = 48000;
    private AcousticEchoCanceler aec;
    private NoiseSuppressor ns;
    private AutomaticGainControl agc;
    private Thread reader;
    private Thread writer;
    private Thread poller;
    /**
     * Chunks queued but not yet begun, in play order.
     */
    private final ArrayDeque<Chunk> pending = new ArrayDeque<>();
    /**
     * Chunks fully handed to the track, in write order and so in ascending endFrame, waiting for
     * the playback position to reach them.
     */
    private final ArrayList<Chunk> written = new ArrayList<>();
    /**
     * The chunk the writer is part way through.
     */
    private Chunk current = null;
    /**
     * Frames handed to the track since start or the last flush; presented never reports more than
     * this.
     */
    private long writtenFrames = 0;
    /**
     * Raw head position taken at the last flush and subtracted, so positions count from zero on
     * the same scale as writtenFrames.
     */
    private long posBase = 0;

    /** Frames of each utterance the speaker has already gone through. */
    private final Map<String, Long> playedFrames = new HashMap<>();

    LiveCallNativeAudio(Listener listener) {
        this.listener = listener;
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Returns a status map with the effect states, source, session id and granted track buffer in
     * ms. Throws IllegalStateException if the microphone or player cannot be set up, after
     * releasing what it had built.
     */
    Map<String, Object> start(int inputRate, int playRate, int frameMs, boolean vpio) {
        // A second start first tears down the previous recorder, track and threads.
        stop();
        outputRate = playRate;
        Map<String, Object> out = new HashMap<>();

        // Samples per frame: 16000 Hz and 100 ms give 1600 samples, which is 3200 bytes.
        int frameSamples = inputRate * frameMs / 1000;
        int minCap = AudioRecord.getMinBufferSize(inputRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int source = vpio ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
            : MediaRecorder.AudioSource.MIC;
        AudioRecord rec;
        try {
            // The buffer is at least two frames: 1600 samples * 4 = 6400 bytes against 3200 bytes
            // per frame.
            rec = new AudioRecord(source, inputRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minCap, frameSamples * 4));
        } catch (SecurityException e) {
            // A missing RECORD_AUDIO grant surfaces as SecurityException; it is rethrown as
            // IllegalStateException, the same type as the other setup failures.
            throw new IllegalStateException("no microphone permission", e);
        }
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            throw new IllegalStateException("microphone not initialised");
        }
        // Effects attach to the recorder's session, and the same id goes to the track below, so
        // capture and playback share one session.
        int sessionId = rec.getAudioSessionId();
        out.put("aec", attachAec(sessionId, vpio));
        out.put("ns", attachNs(sessionId, vpio));
        out.put("agc", attachAgc(sessionId, vpio));
        out.put("source", vpio ? "VOICE_COMMUNICATION" : "MIC");
        out.put("session", sessionId);

        int trackMin = AudioTrack.getMinBufferSize(playRate,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Size in bytes: at least twice the minimum and at least playRate*120/1000. At 48000 Hz
        // that floor is 5760 bytes, which is 2880 mono PCM16 frames or 60 ms.
        int trackBuf = Math.max(trackMin * 2, playRate * 120 / 1000);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
        AudioFormat format = new AudioFormat.Builder()
            .setSampleRate(playRate)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build();
        AudioTrack tk;
        // From API 26 the builder also sets low-latency mode; older releases use the constructor,
        // which takes the session id directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tk = new AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(format)
                .setBufferSizeInBytes(trackBuf)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setSessionId(sessionId)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build();
        } else {
            tk = new AudioTrack(attrs, format, trackBuf, AudioTrack.MODE_STREAM, sessionId);
        }
        // Everything built so far is released here, effects included, because the fields record
        // and track are not yet set and stop would miss them.
        if (tk.getState() != AudioTrack.STATE_INITIALIZED) {
            tk.release();
            releaseEffects();
            rec.release();
            throw new IllegalStateException("player not initialised");
        }
        // Buffer length the track actually granted, in ms: 2880 frames at 48000 Hz gives 60.
        out.put("outBufferMs", tk.getBufferSizeInFrames() * 1000 / playRate);

        record = rec;
        track = tk;
        // Queues and counters are reset before running turns true and the threads start, so the
        // writer and poller never see an earlier session's chunks or positions.
        synchronized (lock) {
            pending.clear();
            written.clear();
            current = null;
            writtenFrames = 0;
            posBase = 0;
            playedFrames.clear();
        }
        running = true;
        rec.startRecording();
        tk.play();

        reader = new Thread(() -> readLoop(frameSamples), "xieli-live-mic");
        writer = new Thread(this::writeLoop, "xieli-live-play");
        poller = new Thread(this::pollLoop, "xieli-live-played");
        reader.start();
        writer.start();
        poller.start();
        return out;
    }

    void stop() {
        // Returns at once when nothing is open, so repeated calls, or a call before start, do
        // nothing.
        if (!running && record == null && track == null) return;
        // Clearing running lets each loop exit; each join waits at most 500 ms.
        running = false;
        join(reader);
        join(writer);
        join(poller);
        reader = null;
        writer = null;
        poller = null;
        if (record != null) {
            // Any IllegalStateException from stopping is ignored so that release still runs.
            try { record.stop(); } catch (IllegalStateException ignored) {}
            record.release();
            record = null;
        }
        if (track != null) {
            // Pause and flush drop buffered audio, so stop does not play out what is left.
            try { track.pause(); track.flush(); track.stop(); } catch (IllegalStateException ignored) {}
            track.release();
            track = null;
        }
        releaseEffects();
        // Only the queues are emptied here; writtenFrames and posBase stay until the next start
        // resets them.
        synchronized (lock) {
            pending.clear();
            written.clear();
            current = null;
            playedFrames.clear();
        }
    }

    /**
     * The chunk is queued and the writer woken. Audio passed while not running is dropped and
     * never reported. A payload under two bytes holds no whole frame, so it is reported as played
     * at once.
     */
    void play(int chunkId, String utterance, byte[] pcm) {
        if (!running) return;
        if (pcm.length < 2) {
            listener.onPlayed(chunkId, utterance);
            return;
        }
        synchronized (lock) {
            // Chunk keeps this array itself, not a copy.
            pending.add(new Chunk(chunkId, utterance, pcm));
            lock.notifyAll();
        }
    }

    /**
     * Cancels every queued, in-flight and written chunk of the utterance and returns how many ms
     * of it the speaker has passed: banked frames plus what is in flight. For example, 24000
     * frames at 48000 Hz return 500.
     */
    int stopUtterance(String utterance) {
        long heard = 0;
        synchronized (lock) {
            // Position is read once, so every chunk is measured against the same instant.
            long playedNow = presented();
            // Frames from chunks the poller has already reported. Removing the entry means a later
            // utterance with the same name starts counting from zero.
            Long banked = playedFrames.remove(utterance);
            long played = banked != null ? banked : 0L;
            boolean audible = false;
            for (Chunk c : written) {
                if (!c.utterance.equals(utterance)) continue;
                // Part of the chunk already presented, clamped to 0..frames. A chunk starting at
                // frame 1000 and 2000 frames long, with the position at 1800, adds 800.
                long inFlight = Math.max(playedNow - c.startFrame, 0L);
                played += Math.min(inFlight, c.frames());
                audible = true;
            }
            if (current != null && current.utterance.equals(utterance)) {
                long inFlight = Math.max(playedNow - current.startFrame, 0L);
                played += Math.min(inFlight, current.frames());
                audible = true;
            }
            // Chunks of this utterance that never started are dropped without any report.
            pending.removeIf(c -> c.utterance.equals(utterance));
            // The track is flushed only if the utterance had audio in it. Chunks of other
            // utterances caught by the flush are kept and queued again.
            if (audible) {
                ArrayList<Chunk> keep = new ArrayList<>();
                for (Chunk c : written) {
                    if (!c.utterance.equals(utterance)) keep.add(c);
                }
                if (current != null && !current.utterance.equals(utterance)) {
                    keep.add(current);
                }
                written.clear();
                current = null;
                // flushTrack zeroes writtenFrames and rebases posBase, so requeued chunks get a
                // fresh startFrame when the writer takes them again.
                flushTrack();
                // Walking backwards with addFirst keeps their original order at the head of
                // pending, ahead of never-written chunks. Setting written to zero replays each in
                // full, even a partly heard one.
                for (int i = keep.size() - 1; i >= 0; i--) {
                    Chunk c = keep.get(i);
                    c.written = 0;
                    pending.addFirst(c);
                }
            }
            heard = played;
        }
        // Frames to ms at the output rate.
        return (int) Math.round(heard * 1000.0 / outputRate);
    }

    /**
     * Drops all queued and buffered audio of every utterance without reporting any, and clears the
     * banked counts.
     */
    void reset() {
        synchronized (lock) {
            pending.clear();
            written.clear();
            current = null;
            playedFrames.clear();
            flushTrack();
        }
    }

    /** The microphone thread: pull frames, hand them up as little-endian PCM16 bytes. */
    private void readLoop(int frameSamples) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        short[] samples = new short[frameSamples];
        // The recorder is read once into a local, so the loop keeps its own reference even after
        // stop nulls the field.
        AudioRecord rec = record;
        while (running && rec != null) {
            int got = 0;
            // A read may return fewer samples than asked; the loop repeats until a whole frame is
            // filled.
            while (running && got < frameSamples) {
                int n = rec.read(samples, got, frameSamples - got);
                // A negative count is an error code. It is reported as mic-lost and this thread
                // ends, while running stays true.
                if (n < 0) {
                    listener.onState("mic-lost", "read:" + n);
                    return;
                }
                got += n;
            }
            // A partial frame cut short by stop is dropped.
            if (!running) break;
            // A fresh array per frame, so the listener may keep it while the next frame is read.
            byte[] bytes = new byte[frameSamples * 2];
            for (int i = 0; i < frameSamples; i++) {
                short s = samples[i];
                // Low byte first: sample 0x1234 becomes bytes 0x34, 0x12.
                bytes[i * 2] = (byte) (s & 0xff);
                bytes[i * 2 + 1] = (byte) ((s >> 8) & 0xff);
            }
            // The timestamp is wall-clock ms when the frame was completed.
            listener.onFrame(bytes, System.currentTimeMillis());
        }
    }

    /** The speaker thread: keep the track fed from the queued chunks. */
    private void writeLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (running) {
            boolean didWrite = false;
            boolean didWait = false;
            synchronized (lock) {
                final AudioTrack tk = track;
                // When idle, waits up to 50 ms or until play notifies, so a cleared running flag
                // is seen within that time.
                if (current == null && pending.isEmpty()) {
                    try {
                        lock.wait(50);
                        didWait = true;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (current == null) {
                    current = pending.poll();
                    // startFrame marks where the chunk begins in the track's frame count.
                    if (current != null) current.startFrame = writtenFrames;
                }
                if (current != null && tk != null) {
                    // Non-blocking, so the lock is never held while the track is full; a short
                    // write leaves the rest for the next pass.
                    int wrote = tk.write(current.data, current.written,
                        current.data.length - current.written, AudioTrack.WRITE_NON_BLOCKING);
                    if (wrote > 0) {
                        current.written += wrote;
                        // Two bytes per mono PCM16 frame: 960 bytes move writtenFrames forward by
                        // 480.
                        writtenFrames += wrote / 2;
                        didWrite = true;
                    }
                    if (current.written >= current.data.length) {
                        // endFrame is the position the poller waits for before reporting the
                        // chunk.
                        current.endFrame = writtenFrames;
                        written.add(current);
                        current = null;
                    }
                }
            }
            // When the track is full and nothing was written, the loop backs off 5 ms instead of
            // spinning.
            if (!didWrite && !didWait) sleep(5);
        }
    }

    /** Interrupted chunks are never reported as heard. */
    private void pollLoop() {
        // Reached chunks are gathered under the lock, and the listener is called only after the
        // lock is released.
        List<Chunk> reached = new ArrayList<>();
        while (running) {
            synchronized (lock) {
                long played = presented();
                for (Iterator<Chunk> it = written.iterator(); it.hasNext();) {
                    Chunk c = it.next();
                    // written is in ascending endFrame, so the first chunk not yet reached ends
                    // the scan.
                    if (played < c.endFrame) break;
                    it.remove();
                    Long banked = playedFrames.get(c.utterance);
                    // Banks the chunk's frames under its utterance; stopUtterance later adds what
                    // is in flight to this.
                    playedFrames.put(c.utterance, (banked == null ? 0L : banked) + c.frames());
                    reached.add(c);
                }
            }
            for (Chunk c : reached) {
                listener.onPlayed(c.id, c.utterance);
            }
            reached.clear();
            long pause;
            synchronized (lock) {
                // Polls every 10 ms while audio is in the track and every 40 ms when idle.
                pause = (written.isEmpty() && current == null) ? 40 : 10;
            }
            sleep(pause);
        }
    }

    /**
     * Frames presented since the last flush, clamped to 0..writtenFrames so that neither a stale
     * head nor a projected overshoot counts audio not yet written. Always called under lock.
     */
    private long presented() {
        AudioTrack tk = track;
        if (tk == null) return 0;
        long pos = rawPosition(tk) - posBase;
        return Math.min(Math.max(pos, 0L), writtenFrames);
    }

    private final AudioTimestamp stamp = new AudioTimestamp();

    private long rawPosition(AudioTrack tk) {
        // The head position is an int that wraps; the mask reads it as unsigned 32-bit.
        long head = tk.getPlaybackHeadPosition() & 0xffffffffL;
        if (tk.getTimestamp(stamp)) {
            // Elapsed time since the stamp, converted to frames at outputRate: 10 ms at 48000 Hz
            // gives 480.
            long sinceMs = (System.nanoTime() - stamp.nanoTime) * outputRate / 1_000_000_000L;
            long projected = stamp.framePosition + Math.max(0L, sinceMs);
            // Takes the lower of the projected position and the head.
            return Math.min(head, projected);
        }
        return head;
    }

    /** Drop everything buffered in the track and rebase the position counter. */
    private void flushTrack() {
        AudioTrack tk = track;
        writtenFrames = 0;
        if (tk == null) return;
        try {
            tk.pause();
            tk.flush();
            // Later positions are measured from this head value, so presented counts from zero
            // just as writtenFrames does.
            posBase = tk.getPlaybackHeadPosition() & 0xffffffffL;
            tk.play();
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Returns "off", "unavailable" or "on" for the status map; any RuntimeException from the
     * effect API counts as unavailable.
     */
    private String attachAec(int sessionId, boolean wanted) {
        if (!wanted) return "off";
        if (!AcousticEchoCanceler.isAvailable()) return "unavailable";
        try {
            aec = AcousticEchoCanceler.create(sessionId);
            if (aec == null) return "unavailable";
            aec.setEnabled(true);
            return aec.getEnabled() ? "on" : "off";
        } catch (RuntimeException e) {
            return "unavailable";
        }
    }

    private String attachNs(int sessionId, boolean wanted) {
        if (!wanted) return "off";
        if (!NoiseSuppressor.isAvailable()) return "unavailable";
        try {
            ns = NoiseSuppressor.create(sessionId);
            if (ns == null) return "unavailable";
            ns.setEnabled(true);
            return ns.getEnabled() ? "on" : "off";
        } catch (RuntimeException e) {
            return "unavailable";
        }
    }

    /**
     * Same result words and failure handling as attachAec.
     */
    private String attachAgc(int sessionId, boolean wanted) {
        if (!wanted) return "off";
        if (!AutomaticGainControl.isAvailable()) return "unavailable";
        try {
            agc = AutomaticGainControl.create(sessionId);
            if (agc == null) return "unavailable";
            agc.setEnabled(true);
            return agc.getEnabled() ? "on" : "off";
        } catch (RuntimeException e) {
            return "unavailable";
        }
    }

    /**
     * Fields are nulled so a second call, or the next start, does not release an effect twice.
     */
    private void releaseEffects() {
        if (aec != null) aec.release();
        if (ns != null) ns.release();
        if (agc != null) agc.release();
        aec = null;
        ns = null;
        agc = null;
    }

    /**
     * Waits at most 500 ms; an interrupt is set again on the calling thread.
     */
    private static void join(Thread thread) {
        if (thread == null) return;
        try {
            thread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Restores the interrupt flag instead of exiting; the loops end only through running.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One playback unit: written counts bytes already given to the track, while startFrame and
     * endFrame count frames on the writtenFrames scale.
     */
    private static final class Chunk {
        final int id;
        final String utterance;
        final byte[] data;
        int written = 0;
        long startFrame = 0;
        long endFrame = 0;

        Chunk(int id, String utterance, byte[] data) {
            this.id = id;
            this.utterance = utterance;
            this.data = data;
        }

        long frames() {
            // Frames equal bytes / 2 for mono PCM16.
            return data.length / 2;
        }
    }
}
