/*
 * Robolectric tests cover the two purchase screens: PurchaseInfoActivity, which offers three plans
 * plus free-trial details, and RemoveAdsActivity, which lists the items not yet bought with a
 * running total. Prices and purchased flags are written to the shared preferences before each
 * screen is set up, because the screens read them when created. A screen answers with RESULT_OK
 * and its choice as a string list under purchaseSelectionList, or with RESULT_CANCELED when
 * closed. The default locale is pinned to US so formatted prices match the literals.
 */
package sytador.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import sytador.app.R;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // With the locale fixed, a EUR amount such as 2990000 micros is formatted as "€2.99"
        // whatever the machine's own locale is.
        Locale.setDefault(Locale.US);
        // These are the same preferences the app itself writes, so the screens read exactly what
        // the store code would have stored.
        prefs = MainScreen.prefs();
    }

    private void storePrices() {
        // These keys and values match those that StoreTest shows the main screen storing from
        // product details; pricePhaseFreeAvailable turns on the annual trial badge and the trial
        // line.
        prefs.edit().putString("priceFormattedAnnual", "$12.00").putString("priceFormattedMonthly", "$1.99")
                .putString("priceFormattedSinglePayment", "$19.99").putString("priceAnnualPerMonth", "$1.00")
                .putBoolean("pricePhaseFreeAvailable", true).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The generic findViewById infers CheckBox from the return type, so passing the id of a view
     * that is not a CheckBox throws ClassCastException.
     */
    private static CheckBox box(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void onePlanIsSelectedAtATimeAndContinueReturnsIt() {
        storePrices();
        PurchaseInfoActivity screen = Robolectric.setupActivity(PurchaseInfoActivity.class);
        assertEquals("$12.00", text(screen, R.id.annual_price));
        assertEquals("$1.99", text(screen, R.id.monthly_price));
        assertEquals("$19.99", text(screen, R.id.one_time_price));
        // The per-month text is the stored annual per-month price with " per month" appended, and
        // the trial line wraps the annual price.
        assertEquals("$1.00 per month", text(screen, R.id.annual_per_month));
        assertEquals("Free trial, then $12.00 per year", text(screen, R.id.free_trial_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.annual_badge).getVisibility());
        // Annual is the plan selected when the screen opens.
        assertTrue(box(screen, R.id.annual_check).isChecked());
        // Selection is also shown by text colour, so titles and prices are compared against the
        // resolved colour resources.
        int selected = ContextCompat.getColor(screen, R.color.plan_selected);
        int unselected = ContextCompat.getColor(screen, R.color.plan_unselected);
        assertEquals(selected, screen.annualTitle.getCurrentTextColor());

        // Checking one plan unchecks the other two, so exactly one plan is checked at a time.
        box(screen, R.id.monthly_check).performClick();
        assertTrue(box(screen, R.id.monthly_check).isChecked());
        assertFalse(box(screen, R.id.annual_check).isChecked());
        assertFalse(box(screen, R.id.one_time_check).isChecked());
        assertEquals(selected, screen.monthlyPrice.getCurrentTextColor());
        assertEquals(unselected, screen.annualPrice.getCurrentTextColor());
        // Tapping the selected plan keeps it selected.
        box(screen, R.id.monthly_check).performClick();
        assertTrue(box(screen, R.id.monthly_check).isChecked());

        // Continue returns the selected plan's id as a one-item list, here "monthly".
        screen.findViewById(R.id.continue_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(List.of("monthly"), shadowOf(screen).getResultIntent().getStringArrayListExtra("purchaseSelectionList"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutPricesTheScreenShowsNotAvailableAndTheTrialControlTheOfflineMessage() {
        PurchaseInfoActivity screen = Robolectric.setupActivity(PurchaseInfoActivity.class);
        // With no stored prices each price reads "n/a", and the per-month line still gets its
        // suffix.
        assertEquals("n/a", text(screen, R.id.annual_price));
        assertEquals("n/a per month", text(screen, R.id.annual_per_month));
        // With no prices loaded, the trial control shows the offline message as a toast and does
        // not expand its details.
        screen.findViewById(R.id.trial_button).performClick();
        assertEquals(screen.getString(R.string.offlineMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.trial_container).getVisibility());
    }

    @Test
    public void theTrialControlTogglesItsDetailsAndHidesTheTrialLineWithoutATrial() {
        storePrices();
        // Clearing the trial flag after storePrices hides the badge, and the trial line falls back
        // to the plain annual price.
        prefs.edit().putBoolean("pricePhaseFreeAvailable", false).commit();
        PurchaseInfoActivity screen = Robolectric.setupActivity(PurchaseInfoActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.annual_badge).getVisibility());
        assertEquals("$12.00", text(screen, R.id.free_trial_text));

        // storePrices sets the trial flag back to true before a fresh screen is created.
        storePrices();
        screen = Robolectric.setupActivity(PurchaseInfoActivity.class);
        // Expanding the details shows the container, hides the trial line and relabels the button;
        // a second click collapses them and restores the label from resources.
        screen.findViewById(R.id.trial_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.trial_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.free_trial_text).getVisibility());
        assertEquals("FREE TRIAL DETAILS", text(screen, R.id.trial_button));
        screen.findViewById(R.id.trial_button).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.trial_container).getVisibility());
        assertEquals(screen.getString(R.string.trial_button_label), text(screen, R.id.trial_button));
    }

    @Test
    public void closeAndBackReturnCancelled() {
        PurchaseInfoActivity screen = Robolectric.setupActivity(PurchaseInfoActivity.class);
        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        screen = Robolectric.setupActivity(PurchaseInfoActivity.class);
        // Back goes through the OnBackPressedDispatcher, so the screen's registered back callback
        // is what cancels it.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void removeAdsListsWhatIsNotBoughtWithItsTotalAndReturnsTheList() {
        // purchased_a marks the ads item as owned, so its checkbox is hidden; the micros prices
        // mean 2990000 = 2.99 and 1000000 = 1.00 in EUR.
        prefs.edit().putBoolean("purchased_a", true).putString("currencyCode", "EUR")
                .putLong("priceMicrosRec", 2990000).putLong("priceMicrosTrg", 1000000).commit();
        ActivityController<RemoveAdsActivity> controller = Robolectric.buildActivity(RemoveAdsActivity.class).setup();
        RemoveAdsActivity screen = controller.get();
        assertEquals(View.GONE, screen.findViewById(R.id.ads_check).getVisibility());
        // Nothing is checked yet, so the total starts at €0.00.
        assertEquals("€0.00", text(screen, R.id.price_text));

        screen.findViewById(R.id.record_check).performClick();
        assertEquals("€2.99", text(screen, R.id.price_text));
        // Checking trigger also checks record, so the total is 2.99 + 1.00 = €3.99.
        screen.findViewById(R.id.trigger_check).performClick();
        assertTrue(box(screen, R.id.record_check).isChecked());
        assertEquals("€3.99", text(screen, R.id.price_text));
        // Checking or unchecking record drops trigger.
        screen.findViewById(R.id.record_check).performClick();
        assertFalse(box(screen, R.id.trigger_check).isChecked());
        assertEquals("€0.00", text(screen, R.id.price_text));

        // Buying with nothing selected neither finishes the screen nor returns a result.
        screen.findViewById(R.id.buy_button).performClick();
        assertFalse(box(screen, R.id.buy_button).isChecked());
        assertFalse(screen.isFinishing());

        // Checking trigger alone brings record back, so the list holds b and c, the ids that
        // StoreTest maps to purchased_r and purchased_t.
        screen.findViewById(R.id.trigger_check).performClick();
        screen.findViewById(R.id.buy_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(List.of("managed.product.b", "managed.product.c"),
                shadowOf(screen).getResultIntent().getStringArrayListExtra("purchaseSelectionList"));
        // The result and status text are set at once, but finishing is delayed; advancing the
        // looper by 1500 ms lets that delayed finish run.
        assertEquals(screen.getString(R.string.purchase_status), text(screen, R.id.status_text));
        MainScreen.idleFor(1500);
        assertTrue(screen.isFinishing());
    }
}
