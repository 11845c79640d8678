package sytador.app.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import audio.AudioEngine;
import audio.RecorderControl;
import status.AppStatus;
import sytador.app.services.AudioService;

/** Starts MainActivity as the launcher does, with the app's static state reset first. */
final class MainScreen implements AutoCloseable {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private MainScreen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * The "sytador" preferences are the app's own settings.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sytador", Context.MODE_PRIVATE);
    }

    /** A launch after the disclaimer was accepted. */
    static MainScreen start() {
        prefs().edit().putBoolean("disclaimerConsent", true).commit();
        return startAsIs();
    }

    static MainScreen startAsIs() {
        return startAsIs(activity -> { });
    }

    /** Lets prepare set up the activity's own services, such as its AudioManager, before it is created. */
    static MainScreen startAsIs(java.util.function.Consumer<MainActivity> prepare) {
        // prepare gets the activity before setup(), so anything it changes is in place before
        // onCreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        prepare.accept(controller.get());
        MainScreen screen = new MainScreen(controller.setup());
        // Runs work that start-up posted to the main looper.
        idle();
        return screen;
    }

    /** Empties the app's static state and the stand-in store; each test starts with it. */
    static void resetStatics() {
        // Puts the engine back to silence: volume and boost at 0, equalizer off, all 10 bands at
        // 50, the flat middle.
        RecorderControl.stop();
        AudioEngine.sendCommand(AudioEngine.AudioEvent.SET_AT_VOLUME, 0, 0);
        AudioEngine.sendCommand(AudioEngine.AudioEvent.UPDATE_BOOST_GAIN, 0, 0);
        AudioEngine.sendCommand(AudioEngine.AudioEvent.TURN_EQ_OFF, 0, 0);
        for (int band = 0; band < 10; band++) {
            AudioEngine.sendCommand(AudioEngine.AudioEvent.SET_EQ_LEVEL, 50, band);
        }
        MainActivity.networkAvailable = false;
        MainActivity.purchaseFlowStarted = false;
        MainActivity.exitRequested = false;
        MainActivity.productDetailsList.clear();
        AudioService.serviceRunning = false;
        AudioService.markerReached = false;
        AudioService.recordingNow = false;
        AppStatus.lastMessage = null;
        BillingClient.resetForTest();
        try {
            // The billing client is held in a static field; clearing it makes the next activity
            // build a new one.
            Field client = MainActivity.class.getDeclaredField("billingClient");
            client.setAccessible(true);
            client.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper through the next milliseconds of its clock. */
    static void idleFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(milliseconds));
    }

    /**
     * Runs code that may end the process and returns the status it exits with, or null when it
     * does not exit.
     */
    @SuppressWarnings("removal")
    static Integer exitStatusOf(Runnable code) {
        // Extends SecurityException so checkExit can throw it out of System.exit, leaving the test
        // JVM running.
        final class Exited extends SecurityException {
            final int status;

            Exited(int status) {
                this.status = status;
            }
        }
        SecurityManager previous = System.getSecurityManager();
        // Needs a JVM that still allows installing a security manager; newer JDKs refuse it unless
        // that is enabled at start.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Exited(status);
            }

            // Allows every other check, including the restore in the finally block.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            code.run();
            return null;
        } catch (Exited exited) {
            return exited.status;
        } finally {
            // Restored even when code throws something other than an exit.
            System.setSecurityManager(previous);
        }
    }

    /** Tests begin behind the licence check, which the stand-in always refuses: this grants it. */
    MainScreen grantLicence() {
        // Marks the licence as checked and valid so the power switch is not blocked.
        activity.licenseValid = true;
        activity.licenseChecked = true;
        return this;
    }

    /** The connectivity callback that the screen registered. */
    ConnectivityManager.NetworkCallback networkCallback() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback own;
        try {
            Field field = MainActivity.class.getDeclaredField("networkCallback");
            field.setAccessible(true);
            own = (ConnectivityManager.NetworkCallback) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Fails clearly if the screen never registered the callback, rather than calling one the
        // system never heard of.
        if (!shadowOf(connectivity).getNetworkCallbacks().contains(own)) {
            throw new AssertionError("the screen registered no network callback");
        }
        return own;
    }

    /** The connectivity callback hears that a network has appeared. */
    MainScreen networkAppears() {
        // Passes no Network object; only the arrival is signalled.
        networkCallback().onAvailable(null);
        idle();
        return this;
    }

    @Override
    public void close() {
        // Switched off as a user would, which also ends the sliders' start-up ramps.
        if (activity.powerCheck.isChecked()) {
            activity.powerCheck.performClick();
        }
        // Stops the recorder even when the power was already off.
        RecorderControl.stop();
        // Tears down in lifecycle order, then runs what that teardown posted.
        controller.pause().stop().destroy();
        idle();
    }
}
