package sytador.app.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Feeds a tone to the microphone and measures what comes out of the speaker. */
final class Sound {
    /** The peak of the 1 kHz tone that the microphone hears; 0 is silence. */
    static final AtomicInteger inputPeak = new AtomicInteger();
    /** The largest sample written to the output since the last reset. */
    static final AtomicInteger outputPeak = new AtomicInteger();

    private Sound() {
    }

    /** Starts a screen whose licence is granted, with the microphone allowed and headphones in. */
    static MainScreen amplifierScreen() {
        MainScreen.resetStatics();
        MainScreen.prefs().edit().putBoolean("disclaimerConsent", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        inputPeak.set(0);
        outputPeak.set(0);
        // The counter is held in an array so it survives across reads, keeping the sine continuous
        // from one buffer to the next.
        final int[] phase = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // A 1 kHz tone at 44100 samples per second repeats every 44.1 samples. The
                    // peak is read per sample, so a change to inputPeak applies mid-buffer.
                    buffer[offset + i] = (short) Math.round(inputPeak.get() * Math.sin(2 * Math.PI * 1000 * phase[0]++ / 44100.0));
                }
                return size;
            }
        });
        // This is cleared first so that listeners from an earlier screen do not also feed
        // outputPeak.
        ShadowAudioTrack.resetTest();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Output is 16-bit little-endian PCM, and an odd trailing byte is skipped. The short
            // widens to int before abs, so -32768 counts as 32768.
            ByteBuffer samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (samples.remaining() >= 2) {
                outputPeak.accumulateAndGet(Math.abs(samples.getShort()), Math::max);
            }
        });
        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
        return MainScreen.startAsIs(activity -> shadowOf(activity.getSystemService(AudioManager.class))
                .setOutputDevices(List.of(headphones))).grantLicence();
    }

    /** Lets the engine's thread and the main looper run until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Sleeping in real time lets the engine's own thread run, and idleFor then runs what was
        // posted to the main looper. It gives up after 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            MainScreen.idleFor(20);
        }
    }
}
