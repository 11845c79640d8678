/*
 * Launches the main screen, several times in some tests, to check what it restores from the
 * "sytador" preferences and how it follows the system. It covers the saved tab, the stored volume
 * against the device volume, the requested orientation, the network callbacks and Bluetooth
 * outputs. Device state such as stream volume or output devices is set through startAsIs's hook
 * before the activity is created, so the launch itself sees it.
 */
package sytador.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetwork;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void reset() {
        MainScreen.resetStatics();
        // startAsIs does not store consent, so it is stored here and every launch behaves as after
        // an accepted disclaimer.
        MainScreen.prefs().edit().putBoolean("disclaimerConsent", true).commit();
    }

    private static AudioManager audio(MainActivity activity) {
        return activity.getSystemService(AudioManager.class);
    }

    /**
     * Tab index 1 shows the recorder and 0 the equalizer. Switching tabs stores the index, leaves
     * the recorder content invisible, and the next launch shows the stored tab.
     */
    @Test
    public void theSavedTabComesBackAndTheTabsSwitchTheViews() {
        MainScreen.prefs().edit().putInt("menuItemSelected", 1).commit();
        try (MainScreen screen = MainScreen.startAsIs()) {
            assertEquals(View.VISIBLE, screen.activity.recorderView.getVisibility());
            assertEquals(View.GONE, screen.activity.equalizerView.getVisibility());
            screen.activity.equalizerTab.performClick();
            assertEquals(View.VISIBLE, screen.activity.equalizerView.getVisibility());
            assertEquals(View.GONE, screen.activity.recorderView.getVisibility());
            assertEquals(View.INVISIBLE, screen.activity.recorderContent.getVisibility());
            assertEquals(0, MainScreen.prefs().getInt("menuItemSelected", -1));
        }
        try (MainScreen screen = MainScreen.startAsIs()) {
            assertEquals(View.VISIBLE, screen.activity.equalizerView.getVisibility());
        }
        // With a trigger option on, the recorder tab is clicked first, and that is the tab stored.
        MainScreen.prefs().edit().putBoolean("triggerRecording", true).commit();
        try (MainScreen screen = MainScreen.startAsIs()) {
            assertEquals(View.VISIBLE, screen.activity.recorderView.getVisibility());
        }
    }

    /**
     * When the device is louder than last time, the stored volume is scaled by the old device
     * volume over the new one: 60 × 10 / 15 = 40. A volume key then stores the new device volume,
     * 4. A later launch at 2, quieter than 4, leaves 40 alone.
     */
    @Test
    public void aLouderDeviceScalesTheStoredVolumeDownAndTheVolumeKeysStoreIt() {
        MainScreen.prefs().edit().putInt("last_device_volume", 10).putInt("audioVolume", 60).commit();
        try (MainScreen screen = MainScreen.startAsIs(activity -> audio(activity).setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0))) {
            assertEquals(40, MainScreen.prefs().getInt("audioVolume", 0));
            assertEquals(15, MainScreen.prefs().getInt("last_device_volume", 0));

            audio(screen.activity).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
            screen.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            assertEquals(4, MainScreen.prefs().getInt("last_device_volume", 0));
        }
        // A quieter device leaves the stored volume as it is.
        try (MainScreen screen = MainScreen.startAsIs(activity -> audio(activity).setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0))) {
            assertEquals(40, MainScreen.prefs().getInt("audioVolume", 0));
        }
    }

    /**
     * A reading of 180 degrees gives reverse portrait and 350 gives portrait again, while 90
     * leaves the previous request in place.
     */
    @Test
    public void upsideDownGivesReversePortraitAndSidewaysKeepsTheOrientation() {
        try (MainScreen screen = MainScreen.startAsIs()) {
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.activity.getRequestedOrientation());
            screen.activity.orientationListener.onOrientationChanged(180);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, screen.activity.getRequestedOrientation());
            screen.activity.orientationListener.onOrientationChanged(90);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, screen.activity.getRequestedOrientation());
            screen.activity.orientationListener.onOrientationChanged(350);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.activity.getRequestedOrientation());
        }
    }

    /**
     * Losing one of two networks keeps the app online; only losing the last sets networkAvailable
     * false. After the screen closes, the callback captured inside the block is no longer
     * registered.
     */
    @Test
    public void theAppGoesOfflineWhenItsLastNetworkIsLostAndAClosedScreenStopsListening() {
        ConnectivityManager.NetworkCallback callback;
        ConnectivityManager connectivity;
        try (MainScreen screen = MainScreen.startAsIs()) {
            callback = screen.networkCallback();
            connectivity = screen.activity.getSystemService(ConnectivityManager.class);
            Network wifi = ShadowNetwork.newInstance(1);
            Network cellular = ShadowNetwork.newInstance(2);
            callback.onAvailable(wifi);
            callback.onAvailable(cellular);
            callback.onLost(wifi);
            assertTrue(MainActivity.networkAvailable);
            callback.onLost(cellular);
            assertFalse(MainActivity.networkAvailable);
        }
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().contains(callback));
    }

    @Test
    public void theBluetoothIconShowsWhetherABluetoothOutputIsThere() {
        try (MainScreen screen = MainScreen.startAsIs()) {
            assertEquals(View.VISIBLE, screen.activity.bluetoothOffIcon.getVisibility());
            assertEquals(View.GONE, screen.activity.bluetoothOnIcon.getVisibility());
        }
        // The A2DP output is set before the activity is created, so the launch's own check finds
        // it and shows the on icon.
        AudioDeviceInfo headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        try (MainScreen screen = MainScreen.startAsIs(activity -> shadowOf(audio(activity)).setOutputDevices(List.of(headphones)))) {
            assertEquals(View.VISIBLE, screen.activity.bluetoothOnIcon.getVisibility());
            assertEquals(View.GONE, screen.activity.bluetoothOffIcon.getVisibility());
            assertTrue(screen.activity.bluetoothConnected);
        }
    }
}
