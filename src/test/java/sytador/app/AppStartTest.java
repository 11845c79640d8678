/*
 * Starts the app the way a launcher does and checks both the route and the result. The launch
 * intent is taken from the package manager and resolved to an activity class by name, so the test
 * follows the manifest's launcher entry. That activity is then built, its main views are checked
 * on screen, and its window is drawn into a bitmap that is written as a PNG file.
 */
package sytador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import sytador.app.activities.MainActivity;

/**
 * Starts the app as its launcher does and saves a picture of the main screen to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherIntentBringsUpMainActivityWithItsViews() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher entry, which the next assertion catches.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        ResolveInfo resolved = context.getPackageManager().resolveActivity(launch, 0);
        // Loads the class the launcher would start rather than naming it, then checks that it is
        // MainActivity.
        Class<? extends Activity> launcher = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        assertEquals(MainActivity.class, launcher);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work posted during start-up before the views are checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        for (int id : new int[]{R.id.powerCheck, R.id.volumeSeekBar, R.id.boosterSeekBar,
                R.id.equalizerTab, R.id.recorderTab, R.id.spectrumView, R.id.menuCheck}) {
            View view = activity.findViewById(id);
            assertNotNull(view);
            // isShown needs the view and every ancestor to be visible.
            assertTrue(view.isShown());
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels.
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder has to exist.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
