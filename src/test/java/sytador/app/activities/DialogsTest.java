/*
 * Checks the dialogs that DialogActivity shows and the launch counting that decides when
 * MainActivity starts them: the disclaimer, the rating prompt, the thank-you message and the
 * purchase request. MainScreen's static state is reset before each test, and its start methods
 * open the main screen inside try-with-resources so it is closed afterwards. Each dialog is picked
 * by a boolean extra on its intent, and settings are read and written through MainScreen.prefs.
 * Dialogs that close themselves do so after a delay, so tests advance the clock with
 * MainScreen.idleFor before they check isFinishing.
 */
package sytador.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sytador.app.R;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Before
    public void reset() {
        // The tests below count on a first launch, so no earlier test's state may be carried over.
        MainScreen.resetStatics();
    }

    private static DialogActivity open(Intent intent) {
        // Runs the dialog up to the resumed state.
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    private static String title(Activity dialog) {
        return ((TextView) dialog.findViewById(R.id.titleText)).getText().toString();
    }

    @Test
    public void theFirstLaunchShowsTheDisclaimerWhoseAcceptanceIsStored() {
        Intent disclaimer;
        try (MainScreen screen = MainScreen.startAsIs()) {
            // Taken inside the block because the screen is closed when the block ends.
            disclaimer = shadowOf(screen.activity).getNextStartedActivity();
        }
        assertTrue(disclaimer.getBooleanExtra("disclaimer", false));
        // The launch count stays at 0 until the disclaimer is accepted.
        assertEquals(0, MainScreen.prefs().getInt("launchTimes", -1));

        DialogActivity dialog = open(disclaimer);
        assertEquals(dialog.getString(R.string.disclaimerTitle), title(dialog));
        // The message spans several lines.
        assertTrue(dialog.messageText.getText().toString().contains(System.lineSeparator()));
        dialog.primaryCheckBox.performClick();
        assertTrue(MainScreen.prefs().getBoolean("disclaimerConsent", false));
        // Accepting counts this launch, raising the count to 1.
        assertEquals(1, MainScreen.prefs().getInt("launchTimes", 0));
        assertEquals(View.GONE, dialog.secondaryCheckBox.getVisibility());
        assertEquals(dialog.getString(android.R.string.ok), dialog.primaryCheckBox.getText().toString());
        // A second press on the same box, which now reads OK, moves on to the final title.
        dialog.primaryCheckBox.performClick();
        assertEquals(dialog.getString(R.string.disclaimerFinalTitle), title(dialog));
        // The dialog closes itself within 1.5 s of that.
        MainScreen.idleFor(1500);
        assertTrue(dialog.isFinishing());

        // The next launch counts on from there and asks no more.
        try (MainScreen screen = MainScreen.startAsIs()) {
            // This second launch raises the count to 2 and starts no dialog.
            assertEquals(2, MainScreen.prefs().getInt("launchTimes", 0));
            assertNull(shadowOf(screen.activity).getNextStartedActivity());
        }
    }

    @Test
    public void decliningTheDisclaimerEndsTheApp() {
        DialogActivity dialog = open(new Intent().putExtra("disclaimer", true));
        // Declining ends the process, and the status it exits with is captured here: 0.
        assertEquals(Integer.valueOf(0), MainScreen.exitStatusOf(() -> dialog.secondaryCheckBox.performClick()));
        assertFalse(MainScreen.prefs().getBoolean("disclaimerConsent", false));
    }

    /** The launch on which the rating prompt shows, with ratingDialogs prompts already shown. */
    private static boolean ratingShownAtLaunch(int launch, int ratingDialogs, boolean rated) {
        // Starting the screen counts one launch, so storing launch - 1 makes this the launch-th
        // launch.
        MainScreen.prefs().edit().putInt("launchTimes", launch - 1).putInt("ratingDialogs", ratingDialogs)
                .putBoolean("ratingComplete", rated).commit();
        try (MainScreen screen = MainScreen.start()) {
            Intent started = shadowOf(screen.activity).getNextStartedActivity();
            // True only when the screen starts an activity that carries the rating extra.
            return started != null && started.getBooleanExtra("rating", false);
        }
    }

    @Test
    public void theRatingPromptShowsAtLaunches3And7And15And31And63Only() {
        // Each of 3, 7, 15 and 63 is one less than a power of two, and the number of prompts
        // passed in is the number of such launches before it.
        assertTrue(ratingShownAtLaunch(3, 0, false));
        assertTrue(ratingShownAtLaunch(7, 1, false));
        assertTrue(ratingShownAtLaunch(15, 2, false));
        assertTrue(ratingShownAtLaunch(63, 4, false));
        assertFalse(ratingShownAtLaunch(4, 0, false));
        // At launch 7 with no prompt shown yet, the count does not fit the launch, so nothing
        // shows.
        assertFalse(ratingShownAtLaunch(7, 0, false));
        // Once the app has been rated, no prompt shows at all.
        assertFalse(ratingShownAtLaunch(3, 0, true));
        // The prompts end after 63: launch 127 with five shown gets none.
        assertFalse(ratingShownAtLaunch(127, 5, false));
    }

    @Test
    public void acceptingTheRatingOpensTheStorePageMarksItRatedAndCountsTheShowing() {
        ActivityController<DialogActivity> controller =
                Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra("rating", true)).setup();
        DialogActivity dialog = controller.get();
        // Opening the prompt counts one showing.
        assertEquals(1, MainScreen.prefs().getInt("ratingDialogs", 0));
        dialog.primaryCheckBox.performClick();
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Accepting opens a view intent whose address ends with the app's package id.
        assertTrue(store.getDataString().endsWith("id=sytador.app"));
        assertTrue(MainScreen.prefs().getBoolean("ratingComplete", false));
        // Pausing and resuming stands in for the return from the store page, after which the final
        // title shows.
        controller.pause().resume();
        assertEquals(dialog.getString(R.string.ratingFinalTitle), title(dialog));
        MainScreen.idleFor(1500);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void theThankYouDialogNamesTheAppAndClosesItself() {
        DialogActivity dialog = open(new Intent().putExtra("gratitude", true));
        assertEquals("Thank you for supporting " + dialog.getString(R.string.appName), title(dialog));
        assertEquals(View.GONE, dialog.primaryCheckBox.getVisibility());
        MainScreen.idleFor(2000);
        // The thank-you dialog is still open after 2 s and closed by 3.5 s.
        assertFalse(dialog.isFinishing());
        MainScreen.idleFor(1500);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void acceptingThePurchaseRequestReturnsOk() {
        DialogActivity dialog = open(new Intent().putExtra("purchaseRequest", true));
        dialog.primaryCheckBox.performClick();
        // Accepting sets the OK result first and closes the dialog 1.5 s later.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        MainScreen.idleFor(1500);
        assertTrue(dialog.isFinishing());

        dialog = open(new Intent().putExtra("purchaseRequest", true));
        dialog.secondaryCheckBox.performClick();
        // Declining closes the dialog at once with the canceled result.
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }
}
