/*
 * Robolectric tests drive the menu opened from the main screen and check each entry's effect: the
 * selection string it returns, the preferences it writes, and how the main screen reacts once that
 * result is handed back. Most tests go through tapInMenu, which opens the menu from the main
 * screen's menu toggle, builds MenuActivity from the captured intent, taps one view and routes the
 * menu's result code and intent back to the main screen. Preferences written in one activity are
 * read by the next within the same test, while static state is reset before each test.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import sytador.app.R;
import sytador.app.services.AudioService;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void reset() {
        MainScreen.resetStatics();
    }

    /** Opens the menu from the main screen, taps the view and hands the menu's result back. */
    private static MenuActivity tapInMenu(MainScreen screen, int viewId) {
        // Clicking the toggle makes the main screen start the menu for a result; the captured
        // intent is used both to build the menu and to address the result back.
        screen.activity.menuCheck.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(MenuActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The menu is built from the very intent the main screen sent, so any extras it carries
        // reach MenuActivity as in the app.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, opened.intent).setup().get();
        menu.findViewById(viewId).performClick();
        // Every entry passed to this helper must finish the menu on tap; an entry that keeps it
        // open fails here instead of returning no result.
        assertTrue(menu.isFinishing());
        // The main screen applies the selection only when it receives this result, so the
        // main-screen assertions in the tests come after this line.
        shadowOf(screen.activity).receiveResult(opened.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        return menu;
    }

    @Test
    public void recordTabToggleStoresItsPrefAndTheMainScreenHidesTheTab() {
        try (MainScreen screen = MainScreen.start()) {
            // Both flags are set to true first so the test can show that hiding the record tab
            // also clears them.
            MainScreen.prefs().edit().putBoolean("triggerRecording", true).putBoolean("sendAudio", true).commit();
            MenuActivity menu = tapInMenu(screen, R.id.recordTabCheckBox);
            assertEquals("toggle_record_tab", shadowOf(menu).getResultIntent().getStringExtra("menuSelection"));
            // Each default passed to getBoolean or getInt is the opposite of the expected value,
            // so a key that was never written fails the assertion.
            assertFalse(MainScreen.prefs().getBoolean("showRecordTab", true));
            assertEquals(View.GONE, screen.activity.recorderTab.getVisibility());
            assertFalse(MainScreen.prefs().getBoolean("triggerRecording", true));
            assertFalse(MainScreen.prefs().getBoolean("sendAudio", true));
            // The main screen's menu toggle ends unchecked once the result arrives, which lets the
            // second tapInMenu below click it to open the menu again.
            assertFalse(screen.activity.menuCheck.isChecked());

            // Tapping the same entry a second time flips showRecordTab back to true and shows the
            // tab again.
            tapInMenu(screen, R.id.recordTabCheckBox);
            assertTrue(MainScreen.prefs().getBoolean("showRecordTab", false));
            assertEquals(View.VISIBLE, screen.activity.recorderTab.getVisibility());
        }
    }

    @Test
    public void boosterToggleHidesAndResetsTheBoosterOrShowsIt() {
        // The level is stored before start so the seek bar is restored from it at launch, as the
        // next assertion checks.
        MainScreen.prefs().edit().putInt("boosterLevel", 30).commit();
        try (MainScreen screen = MainScreen.start()) {
            assertEquals(30, screen.activity.boosterSeekBar.getProgress());
            tapInMenu(screen, R.id.boosterSliderCheckBox);
            assertEquals(View.GONE, screen.activity.boosterSeekBar.getVisibility());
            // Hiding the slider resets both the bar and the stored level to 0; showing it again
            // does not restore the earlier 30.
            assertEquals(0, screen.activity.boosterSeekBar.getProgress());
            assertEquals(0, MainScreen.prefs().getInt("boosterLevel", -1));
            tapInMenu(screen, R.id.boosterSliderCheckBox);
            assertEquals(View.VISIBLE, screen.activity.boosterSeekBar.getVisibility());
            assertTrue(MainScreen.prefs().getBoolean("showBoosterSlider", false));
        }
    }

    @Test
    public void soundFlashingIsStoredAndTheEqualizerPanelOpensAndCloses() {
        // Set up on its own, without a calling activity, so only the menu's own views and the
        // result it records are checked.
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        View panel = menu.findViewById(R.id.menuEqualizerPanel);
        assertEquals(View.GONE, panel.getVisibility());
        menu.findViewById(R.id.equalizerCheckBox).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        menu.findViewById(R.id.equalizerCheckBox).performClick();
        // The panel does not reach GONE on the click itself; advancing the looper by 500 ms lets
        // the delayed step that hides it run.
        MainScreen.idleFor(500);
        assertEquals(View.GONE, panel.getVisibility());
        // The equalizer entry only toggles its panel and leaves the menu open, unlike the entries
        // tested through tapInMenu.
        assertFalse(menu.isFinishing());

        menu.findViewById(R.id.soundFlashingCheckBox).performClick();
        assertTrue(MainScreen.prefs().getBoolean("soundFlashing", false));
        assertEquals("sound_flashing", shadowOf(menu).getResultIntent().getStringExtra("menuSelection"));
    }

    @Test
    public void thePurchaseEntryForwardsThePurchaseScreensChoiceToThePurchaseFlow() {
        // tapInMenu cannot be used here because the purchase entry does not finish at once: it
        // first opens PurchaseInfoActivity and finishes only after that screen's result comes
        // back.
        try (MainScreen screen = MainScreen.start()) {
            screen.activity.menuCheck.performClick();
            ShadowActivity.IntentForResult opened = shadowOf(screen.activity).getNextStartedActivityForResult();
            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, opened.intent).setup().get();
            menu.findViewById(R.id.purchaseCheckBox).performClick();
            ShadowActivity.IntentForResult info = shadowOf(menu).getNextStartedActivityForResult();
            assertEquals(PurchaseInfoActivity.class.getName(), info.intent.getComponent().getClassName());
            // The purchase screen's answer is a one-item list, which the menu copies into its own
            // result under the same key.
            shadowOf(menu).receiveResult(info.intent, Activity.RESULT_OK,
                    new Intent().putExtra("purchaseSelectionList", new ArrayList<>(List.of("annual"))));
            assertTrue(menu.isFinishing());
            Intent result = shadowOf(menu).getResultIntent();
            assertEquals("purchase", result.getStringExtra("menuSelection"));
            assertEquals(List.of("annual"), result.getStringArrayListExtra("purchaseSelectionList"));

            // The billing flow is started by the main screen when it receives the menu's result,
            // not by the menu itself.
            assertFalse(MainActivity.purchaseFlowStarted);
            shadowOf(screen.activity).receiveResult(opened.intent, Activity.RESULT_OK, result);
            assertTrue(MainActivity.purchaseFlowStarted);
        }
    }

    @Test
    public void thePurchaseEntryIsHiddenForASubscriberOrWhenAllIsBought() {
        MainScreen.prefs().edit().putBoolean("subscription_active", true).commit();
        // An active subscription hides the purchase entry.
        assertEquals(View.GONE, Robolectric.setupActivity(MenuActivity.class).findViewById(R.id.purchaseCheckBox).getVisibility());
        MainScreen.prefs().edit().putBoolean("subscription_active", false).putBoolean("purchased_a", true)
                .putBoolean("purchased_r", true).commit();
        // Owning a and r still leaves the entry visible; only adding t, so that all three one-time
        // items are owned, hides it.
        assertEquals(View.VISIBLE, Robolectric.setupActivity(MenuActivity.class).findViewById(R.id.purchaseCheckBox).getVisibility());
        MainScreen.prefs().edit().putBoolean("purchased_t", true).commit();
        assertEquals(View.GONE, Robolectric.setupActivity(MenuActivity.class).findViewById(R.id.purchaseCheckBox).getVisibility());
    }

    @Test
    public void exitEndsTheAppOrWhileRecordingSwitchesThePowerOff() {
        try (MainScreen screen = MainScreen.start()) {
            // Without recording, exit ends the app with status 0.
            assertEquals(Integer.valueOf(0), MainScreen.exitStatusOf(() -> tapInMenu(screen, R.id.exitCheckBox)));

            AudioService.recordingNow = true;
            screen.activity.powerCheck.setChecked(true);
            // While recording with the power on, no exit status is seen: the exit is only flagged
            // and the power toggle is switched off.
            assertNull(MainScreen.exitStatusOf(() -> tapInMenu(screen, R.id.exitCheckBox)));
            assertTrue(MainActivity.exitRequested);
            assertFalse(screen.activity.powerCheck.isChecked());
        }
    }

    @Test
    public void tappingOutsideClosesTheMenuWithNoSelection() {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        // Tapping the area around the menu cancels it with no result intent, so the main screen
        // has no selection to apply.
        menu.findViewById(R.id.dismissLayout).performClick();
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
        assertNull(shadowOf(menu).getResultIntent());
    }
}
