/*
 * Robolectric tests cover how the main screen uses the billing and ads libraries. Owned purchases
 * become the purchased_* and subscription_active preferences and unlock panels; product details
 * become the price preferences the purchase screens read; every fifth launch leads through a
 * request screen and PurchaseInfoActivity into a billing flow; unpaid users get banner, rewarded
 * and interstitial ads. BillingClient exposes test hooks (addPurchaseForTest,
 * addProductDetailsForTest, getLastBillingFlowForTest, resetForTest) for seeding the store and
 * inspecting the last flow. The store is queried when networkAppears is called, so each test seeds
 * purchases and plans before that call.
 */
package sytador.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sytador.app.R;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void reset() {
        // Static flags such as purchaseFlowStarted and networkAvailable and the productDetailsList
        // are asserted below, so each test needs them cleared.
        MainScreen.resetStatics();
    }

    /**
     * Builds a PURCHASED purchase whose token is derived from its id, for example
     * "managed.product.b-token"; acknowledged decides whether the app still has to acknowledge it.
     */
    static Purchase bought(String productId, String type, boolean acknowledged) {
        return new Purchase(productId, type, Purchase.PurchaseState.PURCHASED, productId + "-token", acknowledged);
    }

    static void addPlans() {
        // The monthly plan has a single phase of 1990000 micros ($1.99); the annual plan has a
        // free phase and then 12000000 micros ($12.00), from which $12.00 / 12 = $1.00 per month
        // and the free-trial flag are derived.
        BillingClient.addProductDetailsForTest(new ProductDetails("subscription", "subs", null, Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails("monthly", "monthly-offer", Collections.singletonList(
                        new ProductDetails.PricingPhase("$1.99", 1990000, "USD"))),
                new ProductDetails.SubscriptionOfferDetails("annual", "annual-offer", Arrays.asList(
                        new ProductDetails.PricingPhase("Free", 0, "USD"),
                        new ProductDetails.PricingPhase("$12.00", 12000000, "USD"))))));
        // The one-time product is priced in EUR, which is why currencyCode ends up as "EUR" even
        // though the plans are in USD.
        BillingClient.addProductDetailsForTest(new ProductDetails("single_payment", "inapp",
                new ProductDetails.OneTimePurchaseOfferDetails("$19.99", "EUR"), null));
    }

    @Test
    public void ownedItemsAreStoredAcknowledgedAndUnlocked() {
        Purchase unacknowledged = bought("managed.product.b", "inapp", false);
        BillingClient.addPurchaseForTest(unacknowledged);
        BillingClient.addPurchaseForTest(bought("managed.product.c", "inapp", true));
        // A PENDING purchase of a must not count as owned.
        BillingClient.addPurchaseForTest(new Purchase("managed.product.a", "inapp", Purchase.PurchaseState.PENDING, "p", false));
        try (MainScreen screen = MainScreen.start().grantLicence()) {
            // The trigger panel stays hidden until purchases have been read, which happens only
            // once the network appears.
            assertEquals(View.GONE, screen.activity.triggerPanel.getVisibility());
            screen.networkAppears();
            assertTrue(MainActivity.networkAvailable);
            // b sets purchased_r and c sets purchased_t, while the pending a leaves purchased_a
            // unset.
            assertTrue(MainScreen.prefs().getBoolean("purchased_r", false));
            assertTrue(MainScreen.prefs().getBoolean("purchased_t", false));
            assertFalse(MainScreen.prefs().getBoolean("purchased_a", true));
            assertFalse(MainScreen.prefs().getBoolean("subscription_active", true));
            // The assertion checks the same Purchase object that was seeded, so it proves the app
            // acknowledged it during the sync.
            assertTrue(unacknowledged.isAcknowledged());
            assertEquals(View.VISIBLE, screen.activity.triggerPanel.getVisibility());
            assertEquals(View.VISIBLE, screen.activity.triggerConfigButton.getVisibility());
            assertEquals(View.VISIBLE, screen.activity.recorderTab.getVisibility());
            assertTrue(screen.activity.recordTriggerCheck.isEnabled());
        }
    }

    @Test
    public void aSubscriptionUnlocksEverythingAndHidesTheBanner() {
        BillingClient.addPurchaseForTest(bought("subscription", "subs", true));
        try (MainScreen screen = MainScreen.start().grantLicence()) {
            screen.networkAppears();
            assertTrue(MainScreen.prefs().getBoolean("subscription_active", false));
            assertEquals(View.GONE, screen.activity.adContainer.getVisibility());
            assertEquals(View.VISIBLE, screen.activity.triggerPanel.getVisibility());
            // A restored subscription thanks nobody.
            assertNull(shadowOf(screen.activity).getNextStartedActivity());
        }
    }

    @Test
    public void aPurchaseAfterTheFlowStartedIsThankedOnce() {
        try (MainScreen screen = MainScreen.start().networkAppears()) {
            ShadowActivity shadow = shadowOf(screen.activity);
            shadow.clearNextStartedActivities();
            // Set by hand, as MainActivity does when the menu hands it a purchase selection.
            MainActivity.purchaseFlowStarted = true;
            List<Purchase> list = Collections.singletonList(bought("single_payment", "inapp", false));
            // Buying single_payment sets subscription_active, the same flag that an owned
            // subscription sets.
            screen.activity.onPurchasesUpdated(null, list);
            MainScreen.idle();
            Intent thanks = shadow.getNextStartedActivity();
            assertTrue(thanks.getBooleanExtra("gratitude", false));
            assertTrue(MainScreen.prefs().getBoolean("subscription_active", false));
            // The same purchase reported again starts no second thank-you screen.
            screen.activity.onPurchasesUpdated(null, list);
            MainScreen.idle();
            assertNull(shadow.getNextStartedActivity());
            // A null purchase list leaves the stored flags as they were.
            screen.activity.onPurchasesUpdated(null, null);
            assertTrue(MainScreen.prefs().getBoolean("subscription_active", false));
        }
    }

    @Test
    public void productDetailsStoreThePricesThePurchaseScreensShow() {
        addPlans();
        try (MainScreen screen = MainScreen.start().grantLicence()) {
            screen.networkAppears();
            assertEquals("$12.00", MainScreen.prefs().getString("priceFormattedAnnual", null));
            assertEquals("$1.99", MainScreen.prefs().getString("priceFormattedMonthly", null));
            assertEquals("$1.00", MainScreen.prefs().getString("priceAnnualPerMonth", null));
            assertTrue(MainScreen.prefs().getBoolean("pricePhaseFreeAvailable", false));
            assertEquals("$19.99", MainScreen.prefs().getString("priceFormattedSinglePayment", null));
            assertEquals("EUR", MainScreen.prefs().getString("currencyCode", null));
            // Both seeded products are kept for later billing flows.
            assertEquals(2, MainActivity.productDetailsList.size());
        }
    }

    @Test
    public void everyFifthLaunchAsksForAPurchaseThatEndsInTheBillingFlow() {
        addPlans();
        // A stored count of 4 makes this start the fifth launch; the purchase request is shown
        // only after the network appears.
        MainScreen.prefs().edit().putInt("launchTimes", 4).commit();
        try (MainScreen screen = MainScreen.start().grantLicence()) {
            ShadowActivity shadow = shadowOf(screen.activity);
            shadow.clearNextStartedActivities();
            screen.networkAppears();
            ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            assertTrue(request.intent.getBooleanExtra("purchaseRequest", false));

            // Accepting the request leads the main screen to open PurchaseInfoActivity for a
            // result.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
            ShadowActivity.IntentForResult info = shadow.getNextStartedActivityForResult();
            assertEquals(PurchaseInfoActivity.class.getName(), info.intent.getComponent().getClassName());

            // Each network that appears appends the store's answers again.
            screen.networkAppears();
            // Choosing "monthly" must select the subscription product with the monthly plan's
            // offer token, even though product details were appended a second time.
            Intent chosen = new Intent().putExtra("purchaseSelectionList", new ArrayList<>(List.of("monthly")));
            shadow.receiveResult(info.intent, Activity.RESULT_OK, chosen);
            BillingFlowParams flow = BillingClient.getLastBillingFlowForTest();
            assertEquals(1, flow.getProductDetailsParamsList().size());
            assertEquals("subscription", flow.getProductDetailsParamsList().get(0).getProductDetails().getProductId());
            assertEquals("monthly-offer", flow.getProductDetailsParamsList().get(0).getOfferToken());
            assertTrue(MainActivity.purchaseFlowStarted);
            // Letting the looper run lets the flow finish before the stored flags are checked.
            MainScreen.idle();
            // The stand-in store sells nothing: the flow ends cancelled and nothing is stored.
            assertFalse(MainScreen.prefs().getBoolean("subscription_active", false));
        }
    }

    @Test
    public void noPurchaseRequestWhenSomethingIsOwnedOrOffTheFifthLaunch() {
        // A stored count of 5 makes this the sixth launch, so no request is shown.
        MainScreen.prefs().edit().putInt("launchTimes", 5).commit();
        try (MainScreen screen = MainScreen.start().grantLicence()) {
            shadowOf(screen.activity).clearNextStartedActivities();
            screen.networkAppears();
            assertNull(shadowOf(screen.activity).getNextStartedActivity());
        }
        // @Before runs once per test, so the second screen needs its own reset.
        MainScreen.resetStatics();
        BillingClient.addPurchaseForTest(bought("managed.product.a", "inapp", true));
        // A count of 9 would make this a fifth launch, but the owned item a suppresses the
        // request.
        MainScreen.prefs().edit().putInt("launchTimes", 9).commit();
        try (MainScreen screen = MainScreen.start().grantLicence()) {
            shadowOf(screen.activity).clearNextStartedActivities();
            screen.networkAppears();
            assertNull(shadowOf(screen.activity).getNextStartedActivity());
        }
    }

    @Test
    public void purchaseFlowMatchesInAppByIdAndSubscriptionsByPlanAndWarnsOffline() {
        addPlans();
        try (MainScreen screen = MainScreen.start().grantLicence()) {
            screen.networkAppears();
            // The network flag is cleared after the details were loaded, so the flow shows the
            // offline toast but is still built from the loaded details.
            MainActivity.networkAvailable = false;
            // In-app products are matched by product id and get no offer token, while subscription
            // plans are matched by plan id ("annual" gives annual-offer); the order of the list is
            // kept.
            MainActivity.launchPurchaseFlow(screen.activity, new ArrayList<>(List.of("single_payment", "annual")));
            assertEquals(screen.activity.getString(R.string.offlineMessage), ShadowToast.getTextOfLatestToast());
            List<BillingFlowParams.ProductDetailsParams> params = BillingClient.getLastBillingFlowForTest().getProductDetailsParamsList();
            assertEquals(2, params.size());
            assertEquals("single_payment", params.get(0).getProductDetails().getProductId());
            assertNull(params.get(0).getOfferToken());
            assertEquals("annual-offer", params.get(1).getOfferToken());

            // The flow is reset first so that the assertion below cannot see the flow built above.
            BillingClient.resetForTest();
            // A plan id that matches nothing launches no flow.
            MainActivity.launchPurchaseFlow(screen.activity, new ArrayList<>(List.of("weekly")));
            assertNull(BillingClient.getLastBillingFlowForTest());
        }
    }

    @Test
    public void unpaidUsersGetTheBannerWhileResumedAndInterstitialsOnAlternateSwitchOffs() {
        try (MainScreen screen = MainScreen.start().grantLicence()) {
            screen.networkAppears();
            // With nothing owned, ads may be requested: the banner shows and all three rewarded
            // ads are loaded.
            assertTrue(MainScreen.prefs().getBoolean("canRequestAds", false));
            assertTrue(screen.activity.adsEnabled);
            assertEquals(View.VISIBLE, screen.activity.adContainer.getVisibility());
            assertNotNull(screen.activity.recordRewardedAd);
            assertNotNull(screen.activity.triggerRewardedAd);
            assertNotNull(screen.activity.buttonRewardedAd);

            // Pausing makes the banner INVISIBLE rather than GONE, and resuming shows it again.
            screen.controller.pause();
            assertEquals(View.INVISIBLE, screen.activity.adContainer.getVisibility());
            screen.controller.resume();
            assertEquals(View.VISIBLE, screen.activity.adContainer.getVisibility());

            int shown = com.google.android.gms.ads.interstitial.InterstitialAd.getShownCountForTest();
            // Setting the toggle checked and then clicking it switches the power off; the first
            // switch-off clears lastActionAd and shows no interstitial, and the second shows one
            // and sets the flag.
            screen.activity.powerCheck.setChecked(true);
            screen.activity.powerCheck.performClick();
            assertFalse(MainScreen.prefs().getBoolean("lastActionAd", true));
            assertEquals(shown, com.google.android.gms.ads.interstitial.InterstitialAd.getShownCountForTest());
            screen.activity.powerCheck.setChecked(true);
            screen.activity.powerCheck.performClick();
            assertEquals(shown + 1, com.google.android.gms.ads.interstitial.InterstitialAd.getShownCountForTest());
            assertTrue(MainScreen.prefs().getBoolean("lastActionAd", false));

            // Owning item a, the item behind the purchased_a flag, hides the banner completely.
            screen.activity.onPurchasesUpdated(null, Collections.singletonList(bought("managed.product.a", "inapp", true)));
            MainScreen.idle();
            assertEquals(View.GONE, screen.activity.adContainer.getVisibility());
        }
    }
}
