/*
 * Drives the main screen through the audio engine under Robolectric. Each test builds a screen
 * with Sound.amplifierScreen, acts on its views, sets a level through Sound.inputPeak and polls
 * with Sound.waitFor until service flags or views show the outcome. Results are read back from the
 * "sytador" preferences, the static flags of AudioService, the equalizer held by RecorderControl
 * and the files in the recordings folder. The screen is kept in a field so that close() can switch
 * it off and destroy it after every test.
 */
package sytador.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import audio.RecorderControl;
import storage.StorageLocations;
import sytador.app.services.AudioService;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Every test assigns this field, because close() shuts this screen after each one.
     */
    MainScreen screen;

    @After
    public void close() {
        screen.close();
    }

    /**
     * Clicks the power switch, then blocks until AudioService.markerReached turns true. The
     * assertions that follow therefore run only once the service has flagged processed sound.
     */
    private void switchOn() {
        screen.activity.powerCheck.performClick();
        Sound.waitFor("processed sound", () -> AudioService.markerReached);
    }

    /**
     * Reads the private static field equalizer of RecorderControl by reflection; get(null) works
     * because the field is static. It returns the equalizer the output holds at that moment, so it
     * is read after switchOn.
     */
    private Equalizer outputEqualizer() throws ReflectiveOperationException {
        java.lang.reflect.Field field = RecorderControl.class.getDeclaredField("equalizer");
        field.setAccessible(true);
        return (Equalizer) field.get(null);
    }

    /**
     * File.listFiles gives null when the folder does not exist or cannot be listed. That case
     * becomes an empty array, so callers, MailTest among them, can take length without a null
     * check.
     */
    static File[] recordings() {
        File[] files = StorageLocations.getRecordingsFolder(org.robolectric.RuntimeEnvironment.getApplication()).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Checks the first two bytes for an AAC ADTS frame header. 0xFF plus a second byte whose top
     * four bits are set completes the 12-bit sync word. Mask 0xF6 also requires the two layer bits
     * to be zero, while ignoring the MPEG version and protection bits. For example, 0xF1 and 0xF9
     * both mask to 0xF0 and pass. read returns -1 at end of file, so an empty or one-byte file
     * gives false.
     */
    static boolean startsWithAdtsHeader(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return in.read() == 0xFF && (in.read() & 0xF6) == 0xF0;
        }
    }

    /**
     * With a key step of 5, one DPAD_RIGHT moves the volume bar to 55 (so from 50) and the booster
     * from 0 to 5, and each change is written straight to the preferences. Then boosterChangeTime
     * is zeroed and the step raised to 40. The booster refuses that jump, so both the bar and the
     * stored level stay at 5.
     */
    @Test
    public void slidersStoreTheirLevelsAndTheBoosterIgnoresJumps() {
        screen = Sound.amplifierScreen();
        screen.activity.volumeSeekBar.setKeyProgressIncrement(5);
        screen.activity.boosterSeekBar.setKeyProgressIncrement(5);
        screen.activity.volumeSeekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(55, MainScreen.prefs().getInt("audioVolume", 0));
        screen.activity.boosterSeekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(5, MainScreen.prefs().getInt("boosterLevel", 0));
        screen.activity.boosterChangeTime = 0;
        screen.activity.boosterSeekBar.setKeyProgressIncrement(40);
        screen.activity.boosterSeekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(5, screen.activity.boosterSeekBar.getProgress());
        assertEquals(5, MainScreen.prefs().getInt("boosterLevel", 0));
    }

    /**
     * The stored probe values decide how many of the ten band rows show: four here, so rows 0 to 3
     * are visible and 4 to 9 gone. Equalizer centre frequencies are in milliHertz, so 1500000 is
     * 1500 Hz, labelled 1.5k.
     */
    @Test
    public void equalizerBandsComeFromTheDeviceAndTheirLevelsReachTheOutput() throws ReflectiveOperationException {
        // A device equalizer probed on an earlier launch: 4 bands from -15 to +15 dB.
        MainScreen.prefs().edit().putInt("eqNumberOfBands", 4).putInt("eqBandLevelRangeMin", -1500)
                .putInt("eqBandLevelRangeMax", 1500).putInt("eqCenterFrequency1", 1500000).commit();
        screen = Sound.amplifierScreen();
        for (int i = 0; i < 10; i++) {
            assertEquals(i < 4 ? View.VISIBLE : View.GONE, screen.activity.bandContainers[i].getVisibility());
        }
        assertEquals("1.5k", screen.activity.bandLabels[1].getText().toString());
        // The bar's 0..100 range spans the stored -1500..1500 mB, so progress 70 maps to -1500 +
        // 0.7 × 3000 = 600 mB. The output equalizer must hold that value once the power is on, and
        // the progress itself is stored at once as eqSeekBarProgress1.
        screen.activity.equalizerBands[1].setProgress(70);
        assertEquals(70, MainScreen.prefs().getInt("eqSeekBarProgress1", 0));
        switchOn();
        Equalizer equalizer = outputEqualizer();
        assertEquals(600, equalizer.getBandLevel((short) 1));
        assertTrue(equalizer.getEnabled());

        // Clicking a band's label puts its bar back to the middle, 50, which maps to 0 mB. The
        // test expects the output equalizer to be disabled afterwards.
        screen.activity.bandLabels[1].performClick();
        assertEquals(50, screen.activity.equalizerBands[1].getProgress());
        assertEquals(0, equalizer.getBandLevel((short) 1));
        assertFalse(equalizer.getEnabled());
    }

    @Test
    public void theMeterFollowsTheSound() {
        screen = Sound.amplifierScreen();
        // A peak of 1414 is expected to read as 60 in the "(level / threshold dB" text, next to
        // the default threshold of 65, and to scale the pulse image to 0.9.
        Sound.inputPeak.set(1414);
        switchOn();
        Sound.waitFor("the level", () -> screen.activity.decibelText.getText().toString().equals("(60 / 65 dB"));
        assertEquals(0.9f, screen.activity.pulseImage.getScaleX(), 0.01f);
        // A one-element array lets the anonymous Canvas count drawRect calls. The spectrum view
        // must draw 32 rectangles, one per bar, on a 320 by 64 bitmap.
        final int[] bars = {0};
        screen.activity.spectrumView.draw(new Canvas(Bitmap.createBitmap(320, 64, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, android.graphics.Paint paint) {
                bars[0]++;
            }
        });
        assertEquals(32, bars[0]);
    }

    /**
     * Trigger recording and flashing are on. The equalizer tab is opened first so that the
     * recorder view starts hidden; its later visibility then shows that the trigger brought it
     * forward.
     */
    @Test
    public void aLoudSoundCountsOnceFlashesRecordsAndBringsTheRecorderForward() throws IOException {
        MainScreen.prefs().edit().putBoolean("triggerRecording", true).putBoolean("soundFlashing", true).commit();
        screen = Sound.amplifierScreen();
        screen.activity.equalizerTab.performClick();
        switchOn();
        Sound.inputPeak.set(10000);
        Sound.waitFor("a trigger", () -> screen.activity.triggerCountText.getText().toString().equals("1x)"));
        assertEquals(View.VISIBLE, screen.activity.flashLayout.getVisibility());
        assertEquals(View.VISIBLE, screen.activity.recorderView.getVisibility());
        Sound.waitFor("the trigger's recording", () -> AudioService.recordingNow);
        assertTrue(screen.activity.recordCheck.isChecked());

        // Quiet ends the event. The count must stay at 1x), so one loud event counts once however
        // long it lasts. Exactly one .aac file with an ADTS header must remain.
        Sound.inputPeak.set(0);
        Sound.waitFor("the end of the loud event", () -> !AudioService.recordingNow);
        assertEquals("1x)", screen.activity.triggerCountText.getText().toString());
        File[] saved = recordings();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".aac"));
        assertTrue(startsWithAdtsHeader(saved[0]));

        // A fresh loud sound after the quiet is a new event and raises the count to 2x).
        Sound.inputPeak.set(10000);
        Sound.waitFor("a second trigger", () -> screen.activity.triggerCountText.getText().toString().equals("2x)"));
    }

    /**
     * Pressing record while the power is off switches the power on, and the test waits for one
     * non-empty file. The indicator's visibility is sampled, the looper clock moves 1000 ms, and
     * the visibility must then differ, so the indicator blinks while recording.
     */
    @Test
    public void recordingSwitchesThePowerOnAndOffAroundAFileInTheRecordingsFolder() throws IOException {
        screen = Sound.amplifierScreen();
        Sound.inputPeak.set(3000);
        screen.activity.recordCheck.performClick();
        assertTrue(screen.activity.powerCheck.isChecked());
        Sound.waitFor("recorded sound", () -> recordings().length == 1 && recordings()[0].length() > 0);
        int shown = screen.activity.recordingIndicator.getVisibility();
        MainScreen.idleFor(1000);
        assertTrue(shown != screen.activity.recordingIndicator.getVisibility());

        // The second press ends the take. The file stays single and has an ADTS header, a toast
        // names it, and the power, the recorder and the indicator all go off.
        screen.activity.recordCheck.performClick();
        assertFalse(AudioService.recordingNow);
        File[] saved = recordings();
        assertEquals(1, saved.length);
        assertTrue(startsWithAdtsHeader(saved[0]));
        assertEquals("Saved as " + saved[0].getName(), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.activity.powerCheck.isChecked());
        assertFalse(RecorderControl.isRunning());
        assertEquals(View.GONE, screen.activity.recordingIndicator.getVisibility());

        // A take in a second that already has a file keeps its own file.
        long now = System.currentTimeMillis();
        // Empty files named for this second and the next four are created in advance. The next
        // take's timestamp name therefore meets an existing file even if the clock moves a few
        // seconds first. The count must still rise by one, so the take neither overwrites an old
        // file nor is lost.
        for (int second = 0; second < 5; second++) {
            new File(saved[0].getParentFile(), new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", java.util.Locale.US)
                    .format(new java.util.Date(now + second * 1000L)) + ".aac").createNewFile();
        }
        int before = recordings().length;
        screen.activity.recordCheck.performClick();
        Sound.waitFor("the second take", () -> AudioService.recordingNow);
        screen.activity.recordCheck.performClick();
        assertEquals(before + 1, recordings().length);
    }

    @Test
    public void aBluetoothOutputRestartsTheAudioAndItsDisconnectSwitchesItOff() {
        screen = Sound.amplifierScreen();
        AudioManager audio = screen.activity.getSystemService(AudioManager.class);
        // The outputs are copied into a mutable list so that a Bluetooth A2DP device can be added
        // to the shadow AudioManager and later removed.
        List<AudioDeviceInfo> devices = new ArrayList<>(java.util.Arrays.asList(audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)));
        switchOn();
        devices.add(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build());
        Shadows.shadowOf(audio).setOutputDevices(devices);
        Intent connected = new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED);
        // After the connected broadcast, the Bluetooth-on icon shows and the power drops at once.
        // Only after 200 ms of looper clock is the power back on with the recorder running, so the
        // restart is delayed.
        screen.activity.sendBroadcast(connected);
        MainScreen.idle();
        assertEquals(View.VISIBLE, screen.activity.bluetoothOnIcon.getVisibility());
        assertFalse(screen.activity.powerCheck.isChecked());
        MainScreen.idleFor(200);
        assertTrue(screen.activity.powerCheck.isChecked());
        assertTrue(RecorderControl.isRunning());

        // The Bluetooth device was added last, so removing the last entry takes it away before the
        // disconnected broadcast. That broadcast must leave the power off and the recorder
        // stopped.
        devices.remove(devices.size() - 1);
        Shadows.shadowOf(audio).setOutputDevices(devices);
        screen.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
        MainScreen.idle();
        assertFalse(screen.activity.powerCheck.isChecked());
        assertFalse(RecorderControl.isRunning());
        assertEquals(View.VISIBLE, screen.activity.bluetoothOffIcon.getVisibility());
    }

    @Test
    public void exitWhileRecordingSwitchesOffAndEndsTheAppOnceTheRecordingStopped() {
        screen = Sound.amplifierScreen();
        switchOn();
        screen.activity.recordCheck.performClick();
        assertTrue(AudioService.recordingNow);
        // Together with resultCode -1, which is Activity.RESULT_OK, this is the menu's answer
        // asking the app to exit.
        Intent exit = new Intent().putExtra("menuSelection", "exit_app");
        // exitStatusOf turns System.exit into a returned status; 0 means the app ended normally.
        // By then the recording must have stopped and left its one file.
        Integer status = MainScreen.exitStatusOf(() -> screen.activity.onActivityResult(screen.activity.menuRequest, -1, exit));
        assertEquals(Integer.valueOf(0), status);
        assertTrue(MainActivity.exitRequested);
        assertFalse(AudioService.recordingNow);
        assertEquals(1, recordings().length);
    }
}
