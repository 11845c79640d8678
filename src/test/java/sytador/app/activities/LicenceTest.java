/*
 * Checks a launch whose licence check is refused: the licence dialog appears, the power switch
 * stays off, and the dialog's neutral button runs the check again.
 */
package sytador.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sytador.app.services.AudioService;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Before
    public void reset() {
        // Clears static state, so flags such as AudioService.serviceRunning start false.
        MainScreen.resetStatics();
    }

    @Test
    public void refusedLicenceShowsItsDialogBlocksThePowerAndReChecks() {
        try (MainScreen screen = MainScreen.start()) {
            assertTrue(screen.activity.licenseChecked);
            assertFalse(screen.activity.licenseValid);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Get", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

            // The power is blocked: a toast asks the user to go online, no service starts, and the
            // switch is left unchecked.
            screen.activity.powerCheck.performClick();
            assertEquals("Please go online to check license", ShadowToast.getTextOfLatestToast());
            assertFalse(AudioService.serviceRunning);
            assertFalse(screen.activity.powerCheck.isChecked());

            // licenseChecked is cleared by hand so that its return to true, after the neutral
            // click and idle, shows that a fresh check has finished. The licence is still invalid
            // and the dialog is shown again.
            screen.activity.licenseChecked = false;
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            MainScreen.idle();
            assertTrue(screen.activity.licenseChecked);
            assertFalse(screen.activity.licenseChecking);
            assertFalse(screen.activity.licenseValid);
            assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        }
    }
}
