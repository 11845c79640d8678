package audio;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The amplifier's message hub: screens send commands to the running engine and hear its events.
 * The settings that commands carry (volume, booster, equalizer) are kept here, so the engine
 * starts with what the sliders last sent.
 */
public final class AudioEngine {

    public enum AudioEvent {
        SET_AT_VOLUME,
        UPDATE_BOOST_GAIN,
        SET_EQ_LEVEL,
        TURN_EQ_ON,
        TURN_EQ_OFF,
        EQ_STARTED,
        START_RECORDING,
        STOP_RECORDING,
        UPDATE_DECIBELS,
        UPDATE_PULSATION,
        UPDATE_SPECTRUM,
        UPDATE_NUM_TRIGGER_ACTIVATIONS,
        TRIGGER_SOUND_FLASH,
        MESSAGE_SENT,
        TOAST_OFFLINE,
        CHANGE_TRIGGER_CHECKBOXES_FROM_TRIGGER_CONFIG,
        EXIT_APP
    }

    public interface AudioListener {
        void onAudioEvent(AudioEvent audioEvent, int magnitude, double[] spectrumData);
    }

    /** The most bands a device equalizer is given here; the screens show at most ten. */
    static final int MAX_BANDS = 10;

    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being delivered.
     */
    private static final List<AudioListener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Output volume and booster, 0..100, as the sliders last sent them. */
    static volatile int volumeLevel;
    static volatile int boostLevel;
    /** Equalizer band levels, 0..100 with 50 flat, and whether the equalizer is on. */
    static final int[] eqLevels = new int[MAX_BANDS];
    static volatile boolean eqOn;

    static {
        // Every band starts flat.
        Arrays.fill(eqLevels, 50);
    }

    private AudioEngine() {
    }

    public static void addListener(AudioListener listener) {
        // Adding the same listener twice is ignored, so no listener hears an event twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(AudioListener listener) {
        listeners.remove(listener);
    }

    /** Delivers the event to every listener on the main thread. */
    public static void notifyListeners(final AudioEvent event, final int magnitude, final double[] spectrum) {
        // On the main thread the listeners run at once. From any other thread the call is posted
        // and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            for (AudioListener listener : listeners) {
                listener.onAudioEvent(event, magnitude, spectrum);
            }
        } else {
            mainHandler.post(() -> notifyListeners(event, magnitude, spectrum));
        }
    }

    /** Passes a command to the engine; a and b are the command's two numbers. */
    public static void sendCommand(AudioEvent event, int a, int b) {
        switch (event) {
            case SET_AT_VOLUME:
                volumeLevel = a;
                break;
            case UPDATE_BOOST_GAIN:
                boostLevel = a;
                break;
            case SET_EQ_LEVEL:
                // a is the level and b the band. A band outside 0..9 is ignored.
                if (b >= 0 && b < MAX_BANDS) {
                    eqLevels[b] = a;
                    RecorderControl.applyEqualizer();
                }
                break;
            case TURN_EQ_ON:
            case TURN_EQ_OFF:
                eqOn = event == AudioEvent.TURN_EQ_ON;
                RecorderControl.applyEqualizer();
                break;
            case START_RECORDING:
                RecorderControl.startRecording(false);
                break;
            case STOP_RECORDING:
                RecorderControl.stopRecording();
                break;
            case UPDATE_NUM_TRIGGER_ACTIVATIONS:
                // This acts as a request: the count is sent back only while the loop runs.
                if (RecorderControl.isRunning()) {
                    notifyListeners(event, RecorderControl.triggerCount, null);
                }
                break;
            default:
                break;
        }
    }

    /** The booster's gain: up to 20 dB, applied to what is both played and recorded. */
    static float boostGain() {
        // 10 to the power level/100. 0 gives 1, 50 about 3.16 (10 dB) and 100 gives 10 (20 dB).
        return (float) Math.pow(10, boostLevel / 100f);
    }

    /** The output volume's gain: 50 doubles the sound and 100 makes it four times louder. */
    static float volumeGain() {
        // 25 is unity and 0 is silence.
        return volumeLevel / 25f;
    }
}
