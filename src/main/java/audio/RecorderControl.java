package audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.Equalizer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import status.AppStatus;
import storage.StorageLocations;
import sytador.app.activities.MainActivity;
import sytador.app.extra.javamail.TriggerMailer;
import sytador.app.services.AudioService;

/**
 * The amplifier's loop: microphone, booster, output volume, equalizer, meter, triggers and
 * recording. One loop runs at a time, on its own thread.
 */
public final class RecorderControl {
    /**
     * AacFileWriter's ADTS header always names 44100 Hz, so this rate and that header change
     * together.
     */
    static final int SAMPLE_RATE = 44100;
    /** Samples in one block, about 23 ms. */
    private static final int BLOCK = 1024;
    /** The meter's events are sent at most this often, so a screen can follow them. */
    private static final long EVENT_INTERVAL_MS = 100;
    /** A loud event ends after this long below the trigger threshold. */
    private static final long QUIET_MS = 2000;
    /** Bars in the spectrum, spread over the frequencies up to an eighth of the sample rate. */
    private static final int SPECTRUM_BARS = 32;

    private static volatile boolean running;
    private static Thread loopThread;
    private static Context appContext;
    /** The output equalizer, while the loop has one. */
    private static Equalizer equalizer;
    /** The open recording, or null. */
    private static AacFileWriter recording;
    /** Whether the open recording was started by a trigger, which also ends it. */
    private static boolean recordingFromTrigger;
    /** Loud events counted since the loop started. */
    static volatile int triggerCount;

    private RecorderControl() {
    }

    public static boolean isRunning() {
        return running;
    }

    /** Starts the loop, unless one is running already. */
    public static synchronized void start(Context context) {
        if (running) {
            return;
        }
        appContext = context.getApplicationContext();
        triggerCount = 0;
        // The sliders' start-up ramps bring the sound up from 0, so the engine starts there too.
        AudioEngine.volumeLevel = 0;
        AudioEngine.boostLevel = 0;
        running = true;
        loopThread = new Thread(RecorderControl::loop, "amplifier");
        loopThread.start();
    }

    /** Ends the loop and closes an open recording. */
    public static void stop() {
        Thread thread;
        // The lock is let go before joining. The loop takes it in writeRecording, so holding it
        // here would stall the loop until the join timed out.
        synchronized (RecorderControl.class) {
            running = false;
            thread = loopThread;
            loopThread = null;
        }
        if (thread != null) {
            try {
                // Waits at most 2 s, so stop returns even if the loop is stuck in a read.
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Closed after the loop has ended, or after the wait, so that the last block is written
        // first.
        stopRecording();
        AudioService.markerReached = false;
    }

    /** Applies the stored band levels and on/off state to the output equalizer, if there is one. */
    static synchronized void applyEqualizer() {
        if (equalizer == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("sytador", Context.MODE_PRIVATE);
        int min = prefs.getInt("eqBandLevelRangeMin", 0);
        int max = prefs.getInt("eqBandLevelRangeMax", 100);
        for (short band = 0; band < Math.min(equalizer.getNumberOfBands(), AudioEngine.MAX_BANDS); band++) {
            // Mapped as RecordingAdapter.applyBandLevel maps it: 50 is the middle of the range.
            equalizer.setBandLevel(band, (short) (min + Math.round((max - min) * AudioEngine.eqLevels[band] / 100f)));
        }
        equalizer.setEnabled(AudioEngine.eqOn);
    }

    /** Opens a new recording in the recordings folder while the loop runs. */
    static void startRecording(boolean fromTrigger) {
        boolean started = false;
        synchronized (RecorderControl.class) {
            // Nothing is sent when no loop runs or a recording is open already. So a trigger
            // during a recording started by hand leaves that recording as it is.
            if (!running || recording != null) {
                return;
            }
            File folder = StorageLocations.getRecordingsFolder(appContext);
            String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
            String name = stamp + ".aac";
            // A second take in the same second gets a number, so that each take keeps its own file.
            for (int take = 2; new File(folder, name).exists(); take++) {
                name = stamp + "_" + take + ".aac";
            }
            try {
                // The folder is made on first use.
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("cannot make " + folder);
                }
                recording = new AacFileWriter(new File(folder, name), SAMPLE_RATE);
                recordingFromTrigger = fromTrigger;
                AudioService.recordingNow = true;
                AppStatus.lastMessage = "Recording to " + name;
                started = true;
            } catch (IOException | RuntimeException e) {
                AppStatus.lastMessage = "Recording failed: " + e.getMessage();
            }
        }
        // Listeners are told outside the lock.
        AudioEngine.notifyListeners(started ? AudioEngine.AudioEvent.START_RECORDING
                : AudioEngine.AudioEvent.STOP_RECORDING, 0, null);
    }

    /** Closes the open recording, if any, and tells the listeners. */
    static void stopRecording() {
        File saved;
        boolean fromTrigger;
        synchronized (RecorderControl.class) {
            if (recording == null) {
                return;
            }
            saved = recording.file;
            fromTrigger = recordingFromTrigger;
            try {
                recording.close();
                AppStatus.lastMessage = "Saved as " + saved.getName();
            } catch (IOException | RuntimeException e) {
                AppStatus.lastMessage = "Saving failed: " + e.getMessage();
                // A file that failed to save is not mailed.
                saved = null;
            }
            // Cleared even when closing failed, so the next start can open a new file.
            recording = null;
            AudioService.recordingNow = false;
        }
        AudioEngine.notifyListeners(AudioEngine.AudioEvent.STOP_RECORDING, 0, null);
        if (fromTrigger && saved != null) {
            TriggerMailer.sendRecording(appContext, saved);
        }
        // A pending exit is announced only once the recording is closed.
        if (MainActivity.exitRequested) {
            AudioEngine.notifyListeners(AudioEngine.AudioEvent.EXIT_APP, 0, null);
        }
    }

    private static void loop() {
        // At least 8192 bytes: 4096 samples, about 93 ms.
        int bufferBytes = Math.max(BLOCK * 8,
                AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord microphone = null;
        AudioTrack output = null;
        try {
            microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
            output = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM);
            synchronized (RecorderControl.class) {
                // The equalizer sits on the output's session, so it shapes what is played and
                // never what is recorded.
                equalizer = new Equalizer(0, output.getAudioSessionId());
            }
            applyEqualizer();
            AudioEngine.notifyListeners(AudioEngine.AudioEvent.EQ_STARTED, 0, null);
            microphone.startRecording();
            output.play();
            run(microphone, output);
        } catch (RuntimeException e) {
            AppStatus.lastMessage = "Audio failed: " + e.getMessage();
        } finally {
            // Released under the lock, so applyEqualizer, called from a screen, never uses a
            // released equalizer.
            synchronized (RecorderControl.class) {
                if (equalizer != null) {
                    equalizer.release();
                    equalizer = null;
                }
            }
            if (microphone != null) {
                microphone.release();
            }
            if (output != null) {
                output.release();
            }
        }
    }

    private static void run(AudioRecord microphone, AudioTrack output) {
        SharedPreferences prefs = appContext.getSharedPreferences("sytador", Context.MODE_PRIVATE);
        short[] input = new short[BLOCK];
        byte[] processed = new byte[BLOCK * 2];
        byte[] played = new byte[BLOCK * 2];
        long startedAt = now();
        long samples = 0;
        long lastEventAt = 0;
        long lastLoudAt = 0;
        boolean loud = false;
        while (running) {
            int count = microphone.read(input, 0, BLOCK);
            // A failed or empty read waits 10 ms and counts no samples, so the pacing below does
            // not run ahead.
            if (count <= 0) {
                pause(10);
                continue;
            }
            float boost = AudioEngine.boostGain();
            float volume = AudioEngine.volumeGain();
            double sumOfSquares = 0;
            for (int i = 0; i < count; i++) {
                sumOfSquares += (double) input[i] * input[i];
                int boosted = clip(Math.round(input[i] * boost));
                int louder = clip(Math.round(boosted * volume));
                // The recording takes the boosted sound before the output volume; playback gets
                // both. Samples are stored low byte first, as 16-bit PCM is laid out.
                processed[2 * i] = (byte) boosted;
                processed[2 * i + 1] = (byte) (boosted >> 8);
                played[2 * i] = (byte) louder;
                played[2 * i + 1] = (byte) (louder >> 8);
            }
            output.write(played, 0, count * 2);
            AudioService.markerReached = true;
            writeRecording(processed, count * 2);

            // count is above zero here. An RMS of 1000 gives 60 dB, and the default threshold of
            // 65 dB is an RMS of about 1778.
            int decibels = decibels(Math.sqrt(sumOfSquares / count));
            long now = now();
            // The threshold is read every block, so a new one from the settings takes hold at
            // once.
            if (decibels >= prefs.getFloat("triggerThreshold", 65)) {
                // Fires once as the sound gets loud; staying loud does not fire again.
                if (!loud) {
                    loud = true;
                    onTrigger(prefs, decibels);
                }
                // Each loud block pushes the end of the loud event QUIET_MS further on.
                lastLoudAt = now;
            } else if (loud && now - lastLoudAt > QUIET_MS) {
                loud = false;
                // Only a recording that a trigger started is ended here; one started by hand runs
                // on.
                if (recordingFromTrigger) {
                    stopRecording();
                }
            }
            // About every fourth or fifth 23 ms block.
            if (now - lastEventAt >= EVENT_INTERVAL_MS) {
                lastEventAt = now;
                AudioEngine.notifyListeners(AudioEngine.AudioEvent.UPDATE_DECIBELS, decibels, null);
                // Pulsation gets the level times 100.
                AudioEngine.notifyListeners(AudioEngine.AudioEvent.UPDATE_PULSATION, decibels * 100, null);
                AudioEngine.notifyListeners(AudioEngine.AudioEvent.UPDATE_SPECTRUM, decibels, spectrum(input, count));
            }
            // Keeps to the sound's own pace where reading does not wait for the microphone.
            samples += count;
            // After 44100 samples the target is 1000 ms past the start. A late block gives a wait
            // of zero or less, which pause skips.
            pause(startedAt + samples * 1000 / SAMPLE_RATE - now());
        }
    }

    private static void onTrigger(SharedPreferences prefs, int decibels) {
        // Runs on the loop's thread. triggerCount is volatile, so sendCommand's request reads the
        // latest count.
        triggerCount++;
        AudioEngine.notifyListeners(AudioEngine.AudioEvent.UPDATE_NUM_TRIGGER_ACTIVATIONS, triggerCount, null);
        if (prefs.getBoolean("soundFlashing", false)) {
            AudioEngine.notifyListeners(AudioEngine.AudioEvent.TRIGGER_SOUND_FLASH, decibels, null);
        }
        if (prefs.getBoolean("triggerRecording", false)) {
            // Does nothing if a recording is open already.
            startRecording(true);
        }
        // Called on every trigger, whatever the recording options.
        TriggerMailer.sendNotice(appContext, decibels);
    }

    /**
     * Synchronized with stopRecording, so the writer is never closed in the middle of a write. A
     * block that fails is dropped, and the recording stays open for later blocks.
     */
    private static synchronized void writeRecording(byte[] pcm, int length) {
        if (recording == null) {
            return;
        }
        try {
            recording.write(pcm, length);
        } catch (IOException | RuntimeException e) {
            AppStatus.lastMessage = "Recording failed: " + e.getMessage();
        }
    }

    /** Milliseconds of the real clock, which the loop's timing follows. */
    private static long now() {
        // nanoTime does not jump when the device's clock is set, so the pacing and the quiet timer
        // stay steady.
        return System.nanoTime() / 1000000;
    }

    private static void pause(long milliseconds) {
        if (milliseconds > 0) {
            try {
                Thread.sleep(milliseconds);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static int clip(int sample) {
        // Without this, a boosted 40000 would wrap to a negative sample when stored in 16 bits.
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }

    /** The level in dB of an RMS of 16-bit samples; full scale is about 90 dB, silence 0. */
    static int decibels(double rms) {
        // Below an RMS of 1 the log is negative, or minus infinity at 0, so such blocks read 0 dB.
        // An RMS of 32767 gives 90.
        return rms < 1 ? 0 : (int) Math.round(20 * Math.log10(rms));
    }

    /** Magnitudes of the block's frequencies up to an eighth of the sample rate, one per bar. */
    static double[] spectrum(short[] samples, int count) {
        double[] magnitudes = new double[SPECTRUM_BARS];
        for (int bar = 0; bar < SPECTRUM_BARS; bar++) {
            // Bar b holds (b + 1) / (8 * bars) cycles a sample, up to 1 / 8.
            double frequency = 2 * Math.PI * (bar + 1) / (8.0 * SPECTRUM_BARS);
            double re = 0;
            double im = 0;
            // One direct DFT term per bar costs 32 times count sines and cosines, which is why it
            // runs only with the paced events.
            for (int i = 0; i < count; i++) {
                re += samples[i] * Math.cos(frequency * i);
                im -= samples[i] * Math.sin(frequency * i);
            }
            // Divided by count, so the magnitudes do not grow with the block's length. count must
            // be above zero.
            magnitudes[bar] = Math.hypot(re, im) / count;
        }
        return magnitudes;
    }
}
