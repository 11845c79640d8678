/*
 * Drives the amplifier on the main screen under Robolectric: the power button, the audio service
 * it starts, the volume and booster sliders' effect on the output level, the case without
 * headphones and the microphone permission. Each test gets its screen from Sound.amplifierScreen,
 * and the @After method closes it. Sound's inputPeak is set to the level fed in and outputPeak
 * read back. outputPeak is reset to 0 before each wait, so only sound made after a change counts.
 */
package sytador.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import audio.RecorderControl;
import sytador.app.R;
import sytador.app.services.AudioService;

@RunWith(RobolectricTestRunner.class)
public class AmplifierTest {
    MainScreen screen;

    @After
    public void close() {
        screen.close();
    }

    /** Does what the system does with the service that the power button starts. */
    private void runStartedService() {
        // Robolectric records a started service instead of running it; this takes the one the
        // power button asked for.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand, as the system would, which sets
        // AudioService.serviceRunning.
        Robolectric.buildService(AudioService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void thePowerAmplifiesTheMicrophoneWithVolumeAndBoosterUntilSwitchedOff() {
        screen = Sound.amplifierScreen();
        // Every check on the output level below is measured against this input peak of 1000.
        Sound.inputPeak.set(1000);
        screen.activity.powerCheck.performClick();
        runStartedService();
        assertTrue(AudioService.serviceRunning);
        assertTrue(RecorderControl.isRunning());
        // Until the sliders' ramps tick, which needs the main looper, the engine plays at their start: 0.
        for (long deadline = System.currentTimeMillis() + 10000; !AudioService.markerReached && System.currentTimeMillis() < deadline; ) {
            Thread.yield();
        }
        assertTrue(AudioService.markerReached);
        assertEquals(0, Sound.outputPeak.get());
        Sound.waitFor("the volume ramp", () -> screen.activity.volumeSeekBar.getProgress() == 50);
        Sound.outputPeak.set(0);
        // At volume 50 an input peak of 1000 should come out near 2000; the check allows 1900 to
        // 2100.
        Sound.waitFor("doubled sound", () -> Sound.outputPeak.get() >= 1900);
        assertTrue(Sound.outputPeak.get() <= 2100);

        screen.activity.boosterSeekBar.setProgress(50);
        Sound.outputPeak.set(0);
        // The booster at 50 should lift the output to at least 6000, six times the input.
        Sound.waitFor("boosted sound", () -> Sound.outputPeak.get() >= 6000);

        screen.activity.powerCheck.performClick();
        assertFalse(RecorderControl.isRunning());
        // Switching off destroys the service, whose onDestroy clears the flag.
        assertFalse(AudioService.serviceRunning);
        assertEquals(View.GONE, screen.activity.pulseImage.getVisibility());
    }

    @Test
    public void withoutHeadphonesTheSlidersDropToZeroWithAMessage() {
        screen = Sound.amplifierScreen();
        org.robolectric.shadows.ShadowAudioManager audio = shadowOf(screen.activity.getSystemService(android.media.AudioManager.class));
        // An empty list of output devices is how the host reports that no headphones are plugged
        // in.
        audio.setOutputDevices(java.util.List.of());
        // The booster level is stored before power is switched on, so the test can check it
        // survives the drop to 0.
        MainScreen.prefs().edit().putInt("boosterLevel", 30).commit();
        screen.activity.powerCheck.performClick();
        assertEquals(0, screen.activity.volumeSeekBar.getProgress());
        assertEquals(0, screen.activity.boosterSeekBar.getProgress());
        assertEquals(screen.activity.getString(R.string.noHeadphones), ShadowToast.getTextOfLatestToast());
        // Switching off puts the booster's level back.
        screen.activity.powerCheck.performClick();
        assertEquals(30, MainScreen.prefs().getInt("boosterLevel", 0));
    }

    @Test
    public void withoutThePermissionThePowerAsksForItAndAGrantSwitchesOn() {
        screen = Sound.amplifierScreen();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Without the permission the click asks for it and leaves the power off.
        screen.activity.powerCheck.performClick();
        assertFalse(screen.activity.powerCheck.isChecked());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial passed back with the request code leaves the power off.
        screen.activity.onRequestPermissionsResult(1888, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(screen.activity.powerCheck.isChecked());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Grants the permission in the host first, then passes the grant back as the system would,
        // which switches the power on.
        screen.activity.onRequestPermissionsResult(1888, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.activity.powerCheck.isChecked());
        assertTrue(RecorderControl.isRunning());
        // The earlier denial asked for no recording.
        Sound.waitFor("processed sound", () -> AudioService.markerReached);
        // Runs what the main looper has queued before the recorder's state is read.
        MainScreen.idle();
        assertFalse(AudioService.recordingNow);
        assertFalse(screen.activity.recordCheck.isChecked());
    }
}
