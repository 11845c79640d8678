/*
 * Runs the main screen of a listening and recording app. A power toggle starts AudioService and
 * the shared AudioEngine, sliders and equalizer bands send their levels as AudioEngine commands,
 * and onAudioEvent turns engine events back into meters, spectrum, flash and recording indicators.
 * Play Billing purchases are stored as preference flags that unlock ad removal, recording and
 * trigger features. AdMob banner and interstitial ads, loaded after consent, cover unpaid use. The
 * license check, network changes, Bluetooth broadcasts and permission results act mostly by
 * clicking powerCheck with programmaticToggle false. Persistent state lives in the "sytador"
 * preferences, which later steps read back.
 */
package sytador.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.common.collect.ImmutableList;

import sytador.app.R;

import audio.AudioEngine;
import audio.RecorderControl;

import status.AppStatus;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import sytador.app.customviews.SpectrumView;
import sytador.app.extra.javamail.AuthActivity;
import sytador.app.services.AudioService;

/**
 * Registers with AudioEngine in onCreate and removes itself in onDestroy, so onAudioEvent only
 * receives events while this instance exists. As PurchasesUpdatedListener it is the listener
 * handed to the shared billing client when that client is first built.
 */
public class MainActivity extends AppCompatActivity implements
        AudioEngine.AudioListener, PurchasesUpdatedListener {

    /**
     * Set by launchPurchaseFlow and never cleared in this class. handleSubscriptionPurchases shows
     * the thank-you dialog only when it is set, so purchases restored at start-up without a flow
     * in this process show no dialog.
     */
    static boolean purchaseFlowStarted;
    /**
     * Kept by the network callback and onNetworkLost. It is static so that the static
     * launchPurchaseFlow can read it. It starts false until a network is reported.
     */
    public static boolean networkAvailable;
    /**
     * Static so that launchPurchaseFlow can reach it. startBillingConnection builds it once, and
     * it keeps as its purchase listener the activity instance that built it.
     */
    private static BillingClient billingClient;
    /**
     * Set when the menu asks to exit while AudioService reports a recording in progress. In that
     * case the power toggle is switched off instead of the process being ended.
     */
    public static boolean exitRequested;

    /**
     * True for user clicks on powerCheck. Code that clicks powerCheck itself sets this false
     * around performClick, so the power-off branch skips the interstitial ad logic, and then sets
     * it back to true.
     */
    boolean programmaticToggle = true;

    /**
     * Each permission has a plain request code and a trigger request code, so
     * onRequestPermissionsResult knows whether to re-click recordCheck or recordTriggerCheck after
     * a grant. The power button uses the literal 1888 instead of one of these.
     */
    final int directoryRequest = 1879;
    final int recordAudioRequest = 1880;
    final int recordAudioTriggerRequest = 1881;
    final int writeStorageRequest = 1882;
    final int writeStorageTriggerRequest = 1883;
    final int readStorageRequest = 1884;
    final int readStorageTriggerRequest = 1885;
    final int triggerConfigRequest = 1886;
    final int menuRequest = 1887;
    final int purchaseRequest = 1889;
    final int purchaseInfoRequest = 1890;

    /**
     * Static, and restored in onCreate from the menuItemSelected preference by ordinal, so the
     * enum order must match the stored values 0 to 3.
     */
    public static MenuTab currentMenuTab = MenuTab.EQUALIZER;

    /**
     * Each ad slot allows up to three reloads after a failed load. The counter is incremented
     * first and a reload happens while it is at most the maximum, so one slot makes at most four
     * attempts in a row. A successful load resets the counter to 0.
     */
    int recordAdMaxRetries = 3;
    int recordAdRetries = 0;
    int triggerAdMaxRetries = 3;
    int triggerAdRetries = 0;
    int buttonAdMaxRetries = 3;
    int buttonAdRetries = 0;

    /**
     * Given to LicenseChecker in onCreate as the base64 key that license responses are verified
     * against.
     */
    String publicKey = "YOUR_BASE64_LICENSE_PUBLIC_KEY";
    String secondaryPublicKey = "YOUR_SECONDARY_BASE64_LICENSE_PUBLIC_KEY";
    /**
     * Recomputed by startAudioService each time the power goes on. The EQ_STARTED handler reads
     * both flags to decide whether the output volume is forced to 0.
     */
    boolean wiredOutputConnected = false;
    boolean bluetoothOutputConnected = false;
    private LicenseCheckerCallback licenseCallback;

    private LicenseChecker licenseChecker;
    /** The networks that have appeared and are not lost yet; offline is when the last one goes. */
    private final Set<Network> availableNetworks = new HashSet<>();
    /**
     * Keeps networkAvailable current and starts billing when a network appears. Registered in
     * onCreate for Wi-Fi or cellular networks with internet, and unregistered in onDestroy.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Several networks can be up at once, such as Wi-Fi and cellular. Every arrival marks
            // the device online and either connects billing or refreshes purchases.
            availableNetworks.add(network);
            onNetworkAvailable();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // Offline is declared only when the last tracked network goes, so losing Wi-Fi while
            // cellular stays up changes nothing.
            availableNetworks.remove(network);
            if (availableNetworks.isEmpty()) {
                onNetworkLost();
            }
        }
    };

    /**
     * Set once the combined purchase lists have been handled. loadBannerAd waits for it, so no
     * banner loads before ownership is known.
     */
    private boolean purchaseQueryDone = false;
    /** Set when the first of the two purchase queries has answered; see onPurchaseListReceived. */
    boolean  firstPurchaseListReceived = false;
    // Salt for the license obfuscator
    private static final byte[] licenseSalt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] licenseSeedBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    boolean adLoadRequested = false;
    /**
     * Guards initializeAds so MobileAds is initialized at most once per activity instance,
     * although both the consent path and onPurchasesLoaded call it.
     */
    boolean mobileAdsStarted;
    /**
     * True from a Bluetooth connect broadcast until the output device count is seen to change.
     * While it is set, isBluetoothAudioConnected stops updating savedDeviceCount, so the count
     * from before the connection stays as the reference.
     */
    private boolean bluetoothStateChanging = false;
    /**
     * Polling budget for retryBluetoothConnection, which checks once every 500 ms.
     */
    private int maxRetries = 8;
    private int retryCount = 0;
    /**
     * Set only by the API 31+ branch of isBluetoothAudioConnected. retryBluetoothConnection polls
     * device counts only once this is set, so on older releases no polling happens.
     */
    private boolean deviceScanned = false;
    /**
     * Set during the 200 ms gap of a Bluetooth-driven power restart, so a disconnect broadcast in
     * that gap does not also switch the power off.
     */
    private boolean pendingBluetoothAdjust = false;

    CheckBox menuCheck;
    TextView statusText;
    TextView triggerLabel;
    TextView subtitleText;
    TextView decibelText;
    TextView triggerCountText;
    CheckBox recordTriggerCheck;
    CheckBox sendAudioCheck;
    CheckBox notifyCheck;
    Button triggerConfigButton;
    Button filesButton;
    ImageView activeIconLeft;
    ImageView pulseImage;
    CheckBox powerCheck;
    CheckBox recordCheck;
    SeekBar volumeSeekBar;
    SeekBar boosterSeekBar;
    TextView volumeLabel;
    TextView boosterLabel;
    /**
     * Ten slots each, matching the ten band views in the layout. Only the first eqNumberOfBands
     * entries are shown and used.
     */
    SeekBar[] equalizerBands;
    LinearLayout[] bandContainers;
    TextView[] bandLabels;
    /**
     * Fallback center frequencies for bands without a stored eqCenterFrequency.
     * setupEqualizerBands caps the index at 4 because the array has five entries.
     */
    int[] defaultBandFrequencies;
    View equalizerContent;
    View recorderContent;
    LinearLayout equalizerTab;
    LinearLayout recorderTab;
    LinearLayout equalizerView;
    LinearLayout recorderView;
    LinearLayout triggerPanel;
    /**
     * Output device counts kept by isBluetoothAudioConnected. lastDeviceCount is the newest scan,
     * and savedDeviceCount is the reference that retryBluetoothConnection compares it with.
     */
    private int lastDeviceCount = 0;
    private int savedDeviceCount = 0;
    /**
     * When licenseChecked is true and licenseValid is false, the power toggle and banner ads are
     * blocked. Before the first answer licenseChecked is false, so nothing is blocked.
     */
    boolean licenseValid;
    boolean licenseChecked;
    boolean licenseChecking;
    boolean bluetoothConnected;
    SharedPreferences prefs;
    AudioManager audioManager;
    OrientationEventListener orientationListener;
    ImageView bluetoothOnIcon;
    ImageView bluetoothOffIcon;
    /**
     * True when starting a recording also switched the power on. Stopping that recording turns the
     * power off again, and while it is set the no-headphones toast is suppressed.
     */
    boolean autoStartedRecording;
    /**
     * Start times used for ad pacing: a record ad needs over 5 s of recording, and a trigger ad
     * needs over 20 s of listening.
     */
    long recordingStartTime;
    long triggerStartTime;
    /**
     * Time of the last booster change, whether made by the ramp or by the user. The booster
     * listener uses it to tell a continuous drag from a jump.
     */
    long boosterChangeTime;
    private boolean menuTabChanged = false;
    ImageView messageSentIcon;
    ImageView sendIndicator;
    ImageView recordingIndicator;

    Handler messageHandler;
    Handler blinkHandler;
    Handler volumeRampHandler;
    Handler boosterRampHandler;
    Handler serviceStopHandler;
    /**
     * Set when recording was asked for while the power was off. The actual START_RECORDING command
     * is sent from the EQ_STARTED event once the audio path is up.
     */
    boolean recordingPending;
    /**
     * Booster level set aside by startAudioService when no headphones are found. It is written
     * back to preferences when the power goes off; 0 means there is nothing to restore.
     */
    int savedBoosterLevel;
    boolean volumeChanged;
    /**
     * Current slider positions of the start-up ramps run by startAudioService.
     */
    int volumeRampStep;
    int boosterRampStep;
    InterstitialAd recordRewardedAd;
    InterstitialAd triggerRewardedAd;
    InterstitialAd buttonRewardedAd;

    public enum FeatureUnlock {ADS, RECORD, TRIGGER}
    public enum MenuTab {EQUALIZER, RECORDER, EMAILER, BROWSER}
    /**
     * Filled by queryProductDetails with both subscription and one-time product details, and
     * static so that launchPurchaseFlow can search it. Entries are appended and never removed
     * here.
     */
    public static List productDetailsList = new ArrayList<>();
    LinearLayout adContainer;
    AdView bannerAdView;
    public SpectrumView spectrumView;
    public enum AdSlot {RECORD, TRIGGER, BUTTON}
    /**
     * Set once MobileAds has finished initializing; all ad loading waits for it.
     */
    boolean adsEnabled;
    /**
     * True between onResume and onPause. A banner that finishes loading while paused is kept
     * invisible until the next resume.
     */
    boolean resumed;
    /**
     * Mirrors the billing connection. onNetworkAvailable connects while it is false and only
     * re-queries purchases while it is true.
     */
    boolean billingReady;
    LinearLayout browserTab;
    LinearLayout flashLayout;
    ImageView flashImage;
    Handler flashHandler;
    float flashAlpha;

    /**
     * Static. It is true before Android 10, and on 10 and later only when legacy external storage
     * is in effect. checkPermissions asks for storage permissions only while it is true.
     */
    public static boolean storageAllowed = false;
    private ConsentInformation consentInformation;
    /**
     * Collects the results of the two purchase queries started by queryPurchases, which creates a
     * new list for each round.
     */
    List pendingPurchases;

    /**
     * Shows a flash overlay whose starting alpha follows the trigger magnitude, then fades it out
     * on the main thread. A new trigger cancels any fade in progress and starts again.
     */
    private void flashOnTrigger(int magnitude) {
        if (flashHandler == null) {
            flashHandler = new Handler();
        }
        flashHandler.removeCallbacksAndMessages(null);

        flashLayout.setVisibility(View.VISIBLE);
        flashImage.setVisibility(View.VISIBLE);

        // The magnitude is divided by 50 and clamped to 0.5..1. For example, 40 gives 0.8, 10
        // gives 0.5 and 80 gives 1.
        float brightness = Math.max(0.5f, Math.min(1f, magnitude / 50f));
        flashLayout.setAlpha(brightness);
        flashImage.setAlpha(brightness);
        flashAlpha = 1f;

        // Each 10 ms tick multiplies the alpha by flashAlpha, which itself drops by 2% per tick,
        // so the fade speeds up. Starting from 0.8, the layout alpha falls below 0.01 on about the
        // 22nd tick, and both views are then hidden.
        flashHandler.post(new Runnable() {
            @Override
            public void run() {
                flashLayout.setAlpha(flashLayout.getAlpha() * flashAlpha);
                flashImage.setAlpha(flashLayout.getAlpha() * flashAlpha);
                flashAlpha *= 0.98f;

                if (flashLayout.getAlpha() > 0.01f) {
                    flashHandler.postDelayed(this, 10);
                } else {
                    flashLayout.setVisibility(View.GONE);
                    flashImage.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Connects the shared billing client, building it on first use, and queries owned purchases as
     * soon as setup finishes. A disconnect only clears billingReady; the next network arrival
     * connects again.
     */
    private void startBillingConnection() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(MainActivity.this)
                    .setListener(MainActivity.this)
                    .enablePendingPurchases()
                    .build();
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                billingReady = true;

                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
            }
        });
    }

    /**
     * Saves the tab ordinal and swaps the equalizer and recorder panels. EMAILER and BROWSER are
     * stored but leave the panels as they are.
     */
    private void selectMenuTab(MenuTab current) {
        prefs.edit().putInt("menuItemSelected", current.ordinal()).apply();
        menuTabChanged = true;

        switch (current) {
            case EQUALIZER:
                recorderView.setVisibility(View.GONE);
                recorderContent.setVisibility(View.INVISIBLE);
                equalizerView.setVisibility(View.VISIBLE);
                equalizerContent.setVisibility(View.VISIBLE);
                break;
            case RECORDER:
                equalizerView.setVisibility(View.GONE);
                equalizerContent.setVisibility(View.INVISIBLE);
                recorderView.setVisibility(View.VISIBLE);
                recorderContent.setVisibility(View.VISIBLE);
                break;
            case EMAILER:
                break;
            case BROWSER:
                break;
        }
    }

    /**
     * Asks Play Billing for the "subscription" product and the "single_payment" product in two
     * separate asynchronous calls and stores their display prices in preferences. Both callbacks
     * also append the returned details to productDetailsList, which launchPurchaseFlow searches.
     */
    private void queryProductDetails() {
        ImmutableList<QueryProductDetailsParams.Product> subsItemList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId("subscription").setProductType("subs").build());
        ImmutableList<QueryProductDetailsParams.Product> inappItemList = ImmutableList.of(
           QueryProductDetailsParams.Product.newBuilder().setProductId("single_payment").setProductType("inapp").build());
        QueryProductDetailsParams subsQueryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(subsItemList).build();
        QueryProductDetailsParams inappQueryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(inappItemList).build();

        billingClient.queryProductDetailsAsync(subsQueryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                           List<ProductDetails> productDetailsList) {
                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Each subscription product is scanned by base plan. "monthly" takes its price
                    // from the first pricing phase, and "annual" sets the annual price and the
                    // free-trial flag.
                    for (int i = 0; i < productDetailsList.size(); i++) {
                        MainActivity.productDetailsList.add(productDetailsList.get(i));
                        try {
                            String monthlyFormattedPrice = "";
                            String annualFormattedPrice = "";
                            long annualPrice = 0;
                            String currencyCode = "";
                            boolean freeTrialAvailable = false;
                            for (ProductDetails.SubscriptionOfferDetails offerDetails :
                                    productDetailsList.get(i).getSubscriptionOfferDetails()) {
                            switch (offerDetails.getBasePlanId()) {
                                    case "monthly":
                                        monthlyFormattedPrice = offerDetails.getPricingPhases().getPricingPhaseList()
                                                .get(0).getFormattedPrice();
                                        break;
                                    case "annual":
                                        // An annual plan with two pricing phases is treated as a
                                        // free trial followed by the paid phase, so the price is
                                        // read from the second phase. With a single phase, that
                                        // phase is the price.
                                        if (offerDetails.getPricingPhases().getPricingPhaseList().size() == 2) {
                                            freeTrialAvailable = true;
                                            annualPrice = offerDetails.getPricingPhases().getPricingPhaseList()
                                                    .get(1).getPriceAmountMicros();
                                            annualFormattedPrice = offerDetails.getPricingPhases().getPricingPhaseList()
                                                    .get(1).getFormattedPrice();
                                            currencyCode = offerDetails.getPricingPhases().getPricingPhaseList()
                                                    .get(1).getPriceCurrencyCode();
                                        } else if (offerDetails.getPricingPhases().getPricingPhaseList().size() == 1) {
                                            annualPrice = offerDetails.getPricingPhases().getPricingPhaseList()
                                                    .get(0).getPriceAmountMicros();
                                            annualFormattedPrice = offerDetails.getPricingPhases().getPricingPhaseList()
                                                    .get(0).getFormattedPrice();
                                            currencyCode = offerDetails.getPricingPhases().getPricingPhaseList()
                                                    .get(0).getPriceCurrencyCode();
                                        }
                                        break;
                                }
                            }
                            prefs.edit().putBoolean("pricePhaseFreeAvailable",
                                    freeTrialAvailable).apply();
                            prefs.edit().putString("priceFormattedAnnual",
                                    annualFormattedPrice).apply();
                            prefs.edit().putString("priceFormattedMonthly",
                                    monthlyFormattedPrice).apply();

                            Currency currency;
                            // Worked example: an annual price of 23,990,000 micros is 23.99.
                            // Spread over 12 months it is about 1.999, which the currency format
                            // rounds to that currency's usual digits, for example 2.00.
                            currency = Currency.getInstance(currencyCode);
                            NumberFormat format = NumberFormat.getCurrencyInstance();
                            format.setCurrency(currency);
                            // Micros of the annual price spread over 12 months
                            prefs.edit().putString("priceAnnualPerMonth",
                                    format.format((float)annualPrice / 12000000))
                                    .apply();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // The one-time product has no plans, so its currency code and formatted price are stored
        // directly. A product without one-time offer details throws at requireNonNull and is
        // skipped by the catch.
        billingClient.queryProductDetailsAsync(inappQueryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                           List<ProductDetails> productDetailsList) {
                // Process the result.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (int i = 0; i < productDetailsList.size(); i++) {
                        MainActivity.productDetailsList.add(productDetailsList.get(i));
                        try {
                            prefs.edit().putString("currencyCode",
                                    Objects.requireNonNull(productDetailsList.get(i)
                                            .getOneTimePurchaseOfferDetails()).getPriceCurrencyCode())
                                   .apply();
                            String formattedPrice =
                                   Objects.requireNonNull(productDetailsList.get(i)
                                           .getOneTimePurchaseOfferDetails()).getFormattedPrice();
                            prefs.edit().putString("priceFormattedSinglePayment",
                                   formattedPrice).apply();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Long offline toast shown from this instance. showOfflineMessage below is the static short
     * version for callers without an instance, such as launchPurchaseFlow.
     */
    private void showOfflineToast() {
        Toast.makeText(this, getResources().getString(R.string.offlineMessage),
                Toast.LENGTH_LONG).show();
    }

    public static void showOfflineMessage(Context context) {
        Toast.makeText(context, context.getResources().getString(R.string.offlineMessage),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Hiding the booster also resets it. The saved level and the stored boosterLevel become 0, and
     * setProgress(0) sends a zero gain through the slider listener when the slider was not already
     * at 0.
     */
    private void setBoosterVisible(boolean visible) {
        if (visible) {
            boosterSeekBar.setVisibility(View.VISIBLE);
        } else {
            savedBoosterLevel = 0;
            prefs.edit().putInt("boosterLevel", 0).apply();
            boosterSeekBar.setProgress(0);
            boosterSeekBar.setVisibility(View.GONE);
        }
    }
    /**
     * Disabling recording stops any recording and turns off the three trigger options by clicking
     * them, so their listeners run. It writes the options false again, then moves to the equalizer
     * tab before hiding the recorder tab.
     */
    private void setRecordingEnabled(boolean enable) {
        if (enable) {
            recorderTab.setVisibility(View.VISIBLE);
            recordCheck.setEnabled(true);
        } else {
            AudioEngine.sendCommand(AudioEngine.AudioEvent.STOP_RECORDING, 0, 0);
            if (recordTriggerCheck.isChecked()) {
                recordTriggerCheck.performClick();
            }
            if (sendAudioCheck.isChecked()) {
                sendAudioCheck.performClick();
            }
            if (notifyCheck.isChecked()) {
                notifyCheck.performClick();
            }
            recordCheck.setEnabled(false);
            prefs.edit().putBoolean("triggerRecording", false).apply();
            prefs.edit().putBoolean("sendAudio", false).apply();
            prefs.edit().putBoolean("triggerNotification", false).apply();
            equalizerTab.performClick();
            recorderTab.setVisibility(View.GONE);
        }
    }

    /**
     * Without a stored userid, send and notify are unchecked and cleared in preferences, and the
     * decibel and trigger-count displays are reset to 0. Either way the checkboxes are then
     * reloaded from preferences with setChecked, so no click listener fires.
     */
    private void resetAuthorizedOptions() {
        SharedPreferences authPrefs = getSharedPreferences("authoris", Context.MODE_PRIVATE);
        String username = authPrefs.getString("userid", null);
        if (username == null) {
            sendAudioCheck.setChecked(false);
            prefs.edit().putBoolean("sendAudio", false).apply();
            notifyCheck.setChecked(false);
            prefs.edit().putBoolean("triggerNotification", false)
                    .apply();
            AudioEngine.notifyListeners(AudioEngine.AudioEvent.UPDATE_DECIBELS, 0, null);
            AudioEngine.notifyListeners(AudioEngine.AudioEvent.UPDATE_NUM_TRIGGER_ACTIVATIONS, 0, null);
        }
        loadTriggerCheckboxes();
    }

    /**
     * Checks the outputs, starts AudioService and ramps both sliders from 0 up to their stored
     * levels. It always returns true, so the caller's started flag is true whenever this method is
     * reached.
     */
    private boolean startAudioService() {
        wiredOutputConnected = false;
        bluetoothOutputConnected = false;
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean unavailable = false;

        // Output detection needs API 23. On older releases, unavailable stays false and the ramps
        // run as usual.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices =
                    audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (int i = 0; i < devices.length; i++) {
                if (devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        devices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        devices[i].getType() == AudioDeviceInfo.TYPE_HEARING_AID) {
                    wiredOutputConnected = true;
                }
                if (devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        devices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    bluetoothOutputConnected = true;
                }
            }

            // With neither wired nor Bluetooth output, both sliders are zeroed and the stored
            // booster is parked in savedBoosterLevel, to be written back when the power goes off.
            // The toast is skipped when the power was switched on for recording or trigger use.
            if (!wiredOutputConnected && !bluetoothOutputConnected) {
                unavailable = true;
                volumeSeekBar.setProgress(0);
                boosterSeekBar.setProgress(0);
                savedBoosterLevel = prefs.getInt("boosterLevel", 0);
                prefs.edit().putInt("boosterLevel", 0).apply();
                if (!autoStartedRecording && !recordTriggerCheck.isChecked()
                        && !notifyCheck.isChecked()) {
                    Toast.makeText(this, getResources()
                                            .getString(R.string.noHeadphones),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        
        // API 26 and later use startForegroundService, which requires the service to call
        // startForeground shortly after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent serviceIntent = new Intent(this, AudioService.class);

            startForegroundService(serviceIntent);
        } else {
            Intent serviceIntent = new Intent(this, AudioService.class);

            startService(serviceIntent);
        }
        if (!unavailable) {
            long volumeStepDelay = 0;
            long boosterStepDelay = 0;

            // Step delay so that the smaller slider finishes its ramp together with the larger one
            if (prefs.getInt("audioVolume", 50) < prefs.getInt("boosterLevel", 0)) {
                // Worked example with volume 50 and booster 60. The booster ramp waits its own
                // step value between steps, so it takes about 0+1+...+60 = 1830 ms. The volume
                // delay becomes round(1830 / 50) = 37 ms per step, about 1850 ms for 50 steps.
                volumeStepDelay = Math.round((float) (prefs.getInt("boosterLevel", 0)
                        * (prefs.getInt("boosterLevel", 0) + 1) / 2) /
                        prefs.getInt("audioVolume", 50));
            } else {
                // The same calculation in reverse: volume 60 and booster 40 give a booster delay
                // of round(1830 / 40) = 46 ms. With a booster of 0 the float division is infinite
                // and rounds to Integer.MAX_VALUE, but the booster ramp then stops at its first
                // step because 0 is not below 0.
                boosterStepDelay = Math.round((float) (prefs.getInt("audioVolume", 0)
                        * (prefs.getInt("audioVolume", 0) + 1) / 2) /
                        prefs.getInt("boosterLevel", 50));
            }

            // Steps still pending from an earlier start are removed before the ramp restarts at 0.
            if (volumeRampHandler == null) {
                volumeRampHandler = new Handler();
            } else {
                volumeRampHandler.removeCallbacksAndMessages(null);
            }
            volumeRampStep = 0;
            long finalVolumeStepDelay = volumeStepDelay;

            // Each run shows the current step and reposts itself until the stored volume is
            // reached. It waits the computed delay, or the step value itself when that delay is 0.
            // The step only advances while AudioService.markerReached is true, so until then the
            // same value is posted repeatedly.
            volumeRampHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    volumeSeekBar.setProgress(volumeRampStep);

                    if (volumeRampStep < prefs.getInt("audioVolume", 50)) {
                        volumeRampHandler.postDelayed(this,
                                finalVolumeStepDelay > 0 ? finalVolumeStepDelay : volumeRampStep);
                    }
                    if (AudioService.markerReached) {
                        volumeRampStep++;
                    }
                }
            }, 80);

            boosterChangeTime = System.currentTimeMillis();

            if (boosterRampHandler == null) {
               boosterRampHandler = new Handler();
            } else {
               boosterRampHandler.removeCallbacksAndMessages(null);
            }
            boosterRampStep = 0;
            final long finalBoosterStepDelay = boosterStepDelay;

            // The same ramp for the booster. It also refreshes boosterChangeTime at each step, so
            // a user touch during the ramp, which lands far from the stored level, falls within
            // 100 ms of a change and is accepted by the booster listener.
            boosterRampHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boosterSeekBar.setProgress(boosterRampStep);

                    if (boosterRampStep < prefs.getInt("boosterLevel", 0)) {
                        boosterRampHandler.postDelayed(this,
                                finalBoosterStepDelay > 0 ?
                                        finalBoosterStepDelay : boosterRampStep);
                    }
                    if (AudioService.markerReached) {
                        boosterRampStep++;
                        boosterChangeTime = System.currentTimeMillis();
                    }
                }
            }, 80);
        }
        return true;
    }

    /**
     * Puts the trigger checkboxes back to their stored states with setChecked, which runs no click
     * listeners. Send audio is enabled only while record-on-trigger is checked.
     */
    private void loadTriggerCheckboxes() {
        recordTriggerCheck.setChecked(prefs
                .getBoolean("triggerRecording", false));
        sendAudioCheck.setEnabled(recordTriggerCheck
                .isChecked());
        notifyCheck.setChecked(prefs
                .getBoolean("triggerNotification", false));
        sendAudioCheck.setChecked(prefs
                .getBoolean("sendAudio", false));
    }

    /**
     * Makes a bought feature usable. ADS pauses and hides the banner through runOnUiThread, RECORD
     * shows the recorder tab and enables recordCheck, and TRIGGER shows the trigger panel and
     * enables its options.
     */
    private void unlockFeature(FeatureUnlock feature) {
        switch (feature) {
            case ADS:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerAdView.pause();
                        bannerAdView.setVisibility(View.GONE);
                        adContainer.setVisibility(View.GONE);
                    }
                });
                break;
            case RECORD:
                setRecordingEnabled(true);
                break;
            case TRIGGER:
                triggerPanel.setVisibility(View.VISIBLE);
                triggerConfigButton.setVisibility(View.VISIBLE);
                triggerLabel.setVisibility(View.VISIBLE);
                recordTriggerCheck.setEnabled(true);
                notifyCheck.setEnabled(true);
                break;
            default:
                break;
        }
    }

    private void unlockAllFeatures() {
        unlockFeature(FeatureUnlock.ADS);
        unlockFeature(FeatureUnlock.RECORD);
        unlockFeature(FeatureUnlock.TRIGGER);
    }

    /**
     * Runs when a Bluetooth device connects. On API 31+ it polls every 500 ms, up to maxRetries
     * times, until the output device count differs from the count saved before the connection, and
     * then stops holding savedDeviceCount. Every call, polls included, also runs the check below,
     * so the power adjustment happens on the first call that finds Bluetooth audio.
     */
    private void retryBluetoothConnection() {
        if (deviceScanned) {
            isBluetoothAudioConnected();
            if (savedDeviceCount == lastDeviceCount) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        if (retryCount <= maxRetries) {
                            retryBluetoothConnection();
                        } else {
                            maxRetries = 0;
                        }
                    }
                }, 500);
            } else {
                bluetoothStateChanging = false;
                savedDeviceCount = lastDeviceCount;
                maxRetries = 0;
            }
        }
        // Acts once per connection, because bluetoothConnected stays true until the disconnect
        // broadcast clears it.
        if (!bluetoothConnected && isBluetoothAudioConnected()) {
            bluetoothConnected = true;
            bluetoothOnIcon.setVisibility(View.VISIBLE);
            bluetoothOffIcon.setVisibility(View.GONE);

            // If listening is on, the power is cycled: off now and on again 200 ms later, so
            // startAudioService runs again and sees the Bluetooth output. pendingBluetoothAdjust
            // covers the gap between the two clicks.
            if (powerCheck.isChecked()) {
                programmaticToggle = false;
                powerCheck.performClick();
                programmaticToggle = true;
                pendingBluetoothAdjust = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        programmaticToggle = false;
                        powerCheck.performClick();
                        programmaticToggle = true;
                        pendingBluetoothAdjust = false;
                    }
                }, 200);
            } else {
                // If listening is off, it is switched on 2 s after the connection, but only if it
                // is still off by then and neither e-mail option is set.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!powerCheck.isChecked() && !prefs
                                .getBoolean("sendAudio", false) && !prefs
                                .getBoolean("triggerNotification", false)) {
                            programmaticToggle = false;
                            powerCheck.performClick();
                            programmaticToggle = true;
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * Turns the equalizer on when any active band is away from the neutral 50, and off when all
     * are at 50. Example: five bands at 50, 50, 62, 50, 50 send TURN_EQ_ON because of the third
     * band.
     */
    private void updateEqualizerState() {
        boolean levelSet = false;
        for (int i = 0; i < prefs.getInt("eqNumberOfBands", 0); i++) {
            if (equalizerBands[i].getProgress() != 50) {
                levelSet = true;
            }
        }
        if (levelSet) {
            AudioEngine.sendCommand(AudioEngine.AudioEvent.TURN_EQ_ON, 0, 0);
        } else {
            AudioEngine.sendCommand(AudioEngine.AudioEvent.TURN_EQ_OFF, 0, 0);
        }
    }

    /**
     * Maps owned one-time products to the three feature flags and stores them. Purchases not in
     * the PURCHASED state, such as pending ones, are skipped, and only the first product id of
     * each purchase is read. Unacknowledged purchases are acknowledged here with an empty
     * callback.
     */
    private void applyPurchases(List<Purchase> purchases) {
        boolean adsPurchased = false;
        boolean recordPurchased = false;
        boolean triggerPurchased = false;

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        }
                    });
                }
                String productName = purchase.getProducts().get(0);
                // Combined ids unlock several features; "managed.product.one" and
                // "managed.product.a_b_c" both unlock all three.
                if (productName.equals("managed.product.one")) {
                    adsPurchased = true;
                    recordPurchased = true;
                    triggerPurchased = true;
                }
                if (productName.equals("managed.product.a")) {
                    adsPurchased = true;
                }
                if (productName.equals("managed.product.b")) {
                    recordPurchased = true;
                }
                if (productName.equals("managed.product.c")) {
                    triggerPurchased = true;
                }
                if (productName.equals("managed.product.a_b")) {
                    adsPurchased = true;
                    recordPurchased = true;
                }
                if (productName.equals("managed.product.a_c")) {
                    adsPurchased = true;
                    triggerPurchased = true;
                }
                if (productName.equals("managed.product.b_c")) {
                    recordPurchased = true;
                    triggerPurchased = true;
                }
                if (productName.equals("managed.product.a_b_c")) {
                    adsPurchased = true;
                    recordPurchased = true;
                    triggerPurchased = true;
                }
            }
        }
        // A false flag only rewrites the stored preference. Nothing here hides a feature that was
        // already unlocked in this session.
        if (adsPurchased) {
            prefs.edit().putBoolean("purchased_a", true).apply();
            unlockFeature(FeatureUnlock.ADS);
        } else {
            prefs.edit().putBoolean("purchased_a", false).apply();
        }
        if (recordPurchased) {
            prefs.edit().putBoolean("purchased_r", true).apply();
            unlockFeature(FeatureUnlock.RECORD);
        } else {
            prefs.edit().putBoolean("purchased_r", false).apply();
        }
        if (triggerPurchased) {
            prefs.edit().putBoolean("purchased_t", true).apply();
            unlockFeature(FeatureUnlock.TRIGGER);
        } else {
            prefs.edit().putBoolean("purchased_t", false).apply();
        }
    }

    /**
     * Once ads are enabled and no subscription is active, loads the banner and each interstitial
     * whose feature is not owned. The button slot is loaded only when neither recording nor
     * trigger is owned, which matches the checks in showButtonRewardedAd.
     */
    private void loadPurchaseOffers( ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adsEnabled && !prefs.getBoolean("subscription_active", false)) {
                    if (!prefs.getBoolean("purchased_a", false)) {
                        loadBannerAd();
                    }
                    if (!prefs.getBoolean("purchased_r", false)) {
                        loadRewardedAd(AdSlot.RECORD);
                    }
                    if (!prefs.getBoolean("purchased_t", false)) {
                        loadRewardedAd(AdSlot.TRIGGER);
                    }
                    if (!prefs.getBoolean("purchased_t", false) &&
                            !prefs.getBoolean("purchased_r", false)) {
                        loadRewardedAd(AdSlot.BUTTON);
                    }
                }
            }
        });
    }

    /**
     * Opens the purchase dialog on every fifth launch (5, 10, 15 and so on) while nothing is owned
     * and no subscription is active. Launch 0 is excluded because 0 % 5 is also 0. A positive
     * answer leads to PurchaseInfoActivity through onActivityResult.
     */
    private void showPurchasePrompt( ) {
        if (prefs.getInt("launchTimes", 0) % 5 == 0 &&
                prefs.getInt("launchTimes", 0) != 0 &&
                !prefs.getBoolean("purchased_a", false) &&
                !prefs.getBoolean("purchased_r", false) &&
                !prefs.getBoolean("purchased_t", false) &&
                !prefs.getBoolean("subscription_active", false)) {
            Intent intent = new Intent(MainActivity.this, DialogActivity.class);
            intent.putExtra("purchaseRequest", true);
            startActivityForResult(intent, purchaseRequest);
        }

    }

    /**
     * Handles both the combined start-up lists and purchases reported by a purchase flow.
     * Per-feature products go through applyPurchases first. A "subscription" or "single_payment"
     * purchase then marks subscription_active and unlocks every feature.
     */
    private void handleSubscriptionPurchases(List<Purchase> purchases) {
        applyPurchases(purchases);
        boolean subscriptionPurchased = false;
        boolean singlePaymentPurchased = false;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        }
                    });
                }
                String productName = purchase.getProducts().get(0);
                if (productName.equals("subscription")) {
                    subscriptionPurchased = true;
                }
                if (productName.equals("single_payment")) {
                    singlePaymentPurchased = true;
                }
            }
        }
        // The thank-you dialog is shown only for a fresh activation during a purchase flow started
        // in this process, not when an existing subscription is restored.
        if (subscriptionPurchased || singlePaymentPurchased) {
            if (!prefs.getBoolean("subscription_active", false)
                    && purchaseFlowStarted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this,
                                DialogActivity.class);
                        intent.putExtra("gratitude", true);
                        startActivity(intent);
                    }
                });
            }
            prefs.edit().putBoolean("subscription_active",
                    true).commit();
            unlockAllFeatures();
        } else {
            prefs.edit().putBoolean("subscription_active",
                    false).commit();
        }
    }

    /**
     * Hides the pending-send icon while online. Offline, it shows the icon when send audio or
     * notify is checked and hides it when both are unchecked.
     */
    private void updateSendIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (networkAvailable) {
                    sendIndicator.setVisibility(View.GONE);
                } else {
                    if (sendAudioCheck.isChecked()) {
                        sendIndicator.setVisibility(View.VISIBLE);
                    }
                    if (notifyCheck.isChecked()) {
                        sendIndicator.setVisibility(View.VISIBLE);
                    }
                    if (!notifyCheck.isChecked() && !sendAudioCheck.isChecked()) {
                        sendIndicator.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Asks the consent SDK for the current consent state. If a form is available, it is shown when
     * required, and ads are initialized once the SDK allows ad requests; without a form, ads are
     * initialized at once. canRequestAds is stored so onPurchasesLoaded goes straight to
     * initializeAds on later runs. A failed update does nothing.
     */
    private void requestConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    private void onConsentFormDismissed(FormError error) {
                        if (error != null) {
                            Log.w(
                                    "consentForm",
                                    String.format("%s: %s", error.getErrorCode(), error.getMessage()));
                        }
                        if (consentInformation.canRequestAds()) {
                            prefs.edit().putBoolean("canRequestAds", true).commit();
                            initializeAds();
                        }
                    }

                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        if (consentInformation.isConsentFormAvailable()) {
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                    MainActivity.this,
                                    error -> onConsentFormDismissed(error));
                        } else {
                            prefs.edit().putBoolean("canRequestAds", true).commit();
                            initializeAds();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError requestConsentError) {
                    }
                });
    }

    /**
     * Play Billing reports purchase changes here, for example after launchPurchaseFlow completes.
     * The result code is not checked, only whether a list came back.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> list) {
        if (list != null) {
            handleSubscriptionPurchases(list);
        }
    }

    /**
     * Handles events that AudioEngine sends to its listeners. magnitude carries the event's
     * number, such as a level, an option index or a count; spectrumData is used only by
     * UPDATE_SPECTRUM.
     */
    @Override
    public void onAudioEvent(AudioEngine.AudioEvent audioEvent, int magnitude,
                             double[] spectrumData) {

        switch (audioEvent) {
            case TOAST_OFFLINE:
                showOfflineToast();
                break;
            // The trigger configuration screen toggles one option by index: 1 for record on
            // trigger, 2 for send audio, 3 for notify. setChecked is used, so click listeners do
            // not run and preferences are left unchanged. -1 instead runs resetAuthorizedOptions.
            case CHANGE_TRIGGER_CHECKBOXES_FROM_TRIGGER_CONFIG:
                if (magnitude != -1) {
                    switch (magnitude) {
                        case 3:
                            if (notifyCheck.isChecked()) {
                                notifyCheck.setChecked(false);
                            } else {
                                notifyCheck.setChecked(true);
                                if (!networkAvailable) {
                                    showOfflineToast();
                                }
                            }
                            updateSendIndicator();
                            break;
                        case 2:
                            if (sendAudioCheck.isChecked()) {
                                sendAudioCheck.setChecked(false);
                            } else {
                                sendAudioCheck.setChecked(true);
                                if (!networkAvailable) {
                                    showOfflineToast();
                                }
                            }
                            updateSendIndicator();
                            break;
                        // Unchecking record on trigger also unchecks and disables send audio,
                        // which is only enabled while record on trigger is checked.
                        case 1:
                            if (recordTriggerCheck.isChecked()) {
                                recordTriggerCheck.setChecked(false);
                                sendAudioCheck.setEnabled(false);
                                sendAudioCheck.setChecked(false);
                            } else {
                                recordTriggerCheck.setChecked(true);
                                sendAudioCheck.setEnabled(true);
                            }
                            updateSendIndicator();
                            break;
                    }
                } else {
                    resetAuthorizedOptions();
                }
                break;
            case TRIGGER_SOUND_FLASH:
                flashOnTrigger(magnitude);
                break;
            case UPDATE_PULSATION:
                // magnitude / 100 is mapped from the range 30..70 onto 0..1. Example: 5000 gives
                // (50 - 30) / 40 = 0.5, so the pulse image gets scale 0.8 and alpha 0.85. 3000 or
                // less gives scale 0.6 and alpha 0.7, and 7000 or more gives scale 1 and alpha 1.
                float scale = (magnitude / 100f - 30f) / 40f;
                if (scale > 1) {
                    scale = 1;
                }
                if (scale < 0) {
                    scale = 0;
                }
                float size = (0.4f * scale) + 0.6f;
                pulseImage.setScaleX(size);
                pulseImage.setScaleY(size);
                pulseImage.setAlpha(scale * 0.3f + 0.7f);
                break;
            case UPDATE_SPECTRUM:
                if (spectrumView != null) {
                    spectrumView.updateSpectrum(spectrumData, magnitude);
                }
                break;
            // Sets up the band views if the band count is still unknown, sends every band's level
            // again, and turns the equalizer on or off to match the levels.
            case EQ_STARTED:
                if (prefs.getInt("eqNumberOfBands", 0) == 0) {
                    setupEqualizerBands();
                }
                for (int i = 0; i < prefs.getInt("eqNumberOfBands", 0); i++) {
                    int bandLevel = equalizerBands[i].getProgress();
                    AudioEngine.sendCommand(AudioEngine.AudioEvent.SET_EQ_LEVEL, bandLevel, i);
                }
                updateEqualizerState();
                // A recording requested while the power was off starts here. If the power has
                // since gone off, the record checkbox is unchecked by clicking it, so its stop
                // logic runs.
                if (recordingPending) {
                    if (powerCheck.isChecked()) {
                        AudioEngine.sendCommand(AudioEngine.AudioEvent.START_RECORDING, 0, 0);
                    } else {
                        if (recordCheck.isChecked()) {
                            recordCheck.performClick();
                        }
                    }
                }
                // With no headphones, a volume of 0 is sent when the power was switched on for
                // recording or for trigger options.
                if (!wiredOutputConnected && !bluetoothOutputConnected) {
                    if (autoStartedRecording || recordTriggerCheck.isChecked() ||
                            notifyCheck.isChecked()) {
                        AudioEngine.sendCommand(AudioEngine.AudioEvent.SET_AT_VOLUME, 0, 0);
                    }
                }
                break;
            case UPDATE_DECIBELS:
                // Shows the current level against the stored trigger threshold (default 65),
                // rounded. The text opens a parenthesis that triggerCountText closes with its
                // "%dx)" text.
                decibelText.setText(String.format(Locale.getDefault(),
                        "(%d / %d dB",
                        magnitude, Math.round(prefs
                                .getFloat("triggerThreshold", 65))));
                break;
            case MESSAGE_SENT:
                // -1 means no message was sent. Otherwise the sent icon is shown for 5 s, and each
                // new message restarts that timer.
                if (magnitude != -1) {
                    messageSentIcon.setVisibility(View.VISIBLE);
                    if (messageHandler == null) {
                        messageHandler = new Handler();
                    }
                    messageHandler.removeCallbacksAndMessages(null);
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (messageSentIcon.getVisibility() == View.VISIBLE) {
                                messageSentIcon.setVisibility(View.GONE);
                            }
                        }
                    }, 5000);
                    Toast.makeText(this,
                            getResources().getString(R.string.messageSent),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            // Starts a recording indicator that blinks every second until STOP_RECORDING clears
            // the handler. setChecked keeps the checkbox in step without running its listener.
            case START_RECORDING:
                if (blinkHandler == null) {
                    blinkHandler = new Handler();
                }
                if (!recordCheck.isChecked()) {
                    recordCheck.setChecked(true);
                }
                blinkHandler.removeCallbacksAndMessages(null);
                blinkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recordingIndicator.getVisibility() == View.VISIBLE) {
                            recordingIndicator.setVisibility(View.INVISIBLE);
                        } else {
                            recordingIndicator.setVisibility(View.VISIBLE);
                        }
                        blinkHandler.postDelayed(this, 1000);
                    }
                });
                break;
            case STOP_RECORDING:
                if (blinkHandler == null) {
                    blinkHandler = new Handler();
                }
                blinkHandler.removeCallbacksAndMessages(null);
                recordingIndicator.setVisibility(View.GONE);
                if (recordCheck.isChecked()) {
                    recordCheck.setChecked(false);
                }
              break;
            // A positive count with any trigger option set switches to the recorder tab, but only
            // while that tab is shown.
            case UPDATE_NUM_TRIGGER_ACTIVATIONS:
                triggerCountText.setText(
                        String.format(Locale.getDefault(), "%dx)", magnitude));

                if (prefs.getBoolean("triggerRecording", false) ||
                        prefs.getBoolean("sendAudio", false) ||
                        prefs.getBoolean("triggerNotification", false)) {
                    if (magnitude > 0 && recorderTab.getVisibility() == View.VISIBLE) {
                        recorderTab.performClick();
                    }
                }
                break;
            // Finishes every activity of the task and then ends the process.
            case EXIT_APP:
                finishAffinity();
                System.exit(0);
                break;
            default: break;
        }
    }

    /**
     * Dispatches the results of screens started from here. The trigger configuration result is
     * handled for any result code; the others only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the config screen, the e-mail options are re-checked against the stored userid.
        // With the power off, the decibel text is reset to 0 against the possibly changed
        // threshold.
        if (requestCode == triggerConfigRequest) {
            resetAuthorizedOptions();
            if (!powerCheck.isChecked()) {
                decibelText.setText(String.format(Locale.getDefault(),
                        "(%d / %d dB", 0,
                        Math.round(prefs
                                .getFloat("triggerThreshold", 65))));
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == purchaseInfoRequest) {
                launchPurchaseFlow(this,
                        data.getStringArrayListExtra("purchaseSelectionList"));
            }
            // Accepting the purchase dialog opens the product selection screen, whose RESULT_OK
            // comes back as purchaseInfoRequest with the chosen ids.
            if (requestCode == purchaseRequest) {
                Intent intent = new Intent(this, PurchaseInfoActivity.class);
                startActivityForResult(intent, purchaseInfoRequest);
                if (!networkAvailable) {
                    showOfflineToast();
                }
            }
            // Keeps read and write access to the chosen directory across restarts.
            if (requestCode == directoryRequest) {
                if (data != null) {
                    Uri uri = data.getData();
                    getContentResolver().takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                }
            }
            // The menu reports one action by name; the checkbox that opened the menu is unchecked
            // first.
            if (requestCode == menuRequest) {
                menuCheck.setChecked(false);
                if (data == null) {
                    return;
                }
                String selection = data.getStringExtra("menuSelection");
                switch (selection) {
                    // These branches apply the stored showRecordTab and showBoosterSlider values.
                    case "toggle_record_tab":
                        if (prefs.getBoolean("showRecordTab", true)) {
                            setRecordingEnabled(true);
                        } else {
                            setRecordingEnabled(false);
                        }
                        break;
                    case "choose_directory":
                        Intent intent =
                                new Intent(MainActivity.this, DialogActivity.class);
                        intent.putExtra("directory", true);
                        startActivity(intent);
                        break;
                    case "toggle_booster_slider":
                        if (prefs.getBoolean("showBoosterSlider", true)) {
                            setBoosterVisible(true);
                        } else {
                            setBoosterVisible(false);
                        }
                        break;
                    case "purchase":
                        launchPurchaseFlow(this,
                                data.getStringArrayListExtra("purchaseSelectionList"));
                        break;
                    // Exit ends the process at once unless AudioService reports a recording. In
                    // that case exitRequested is set and the power is switched off, which stops
                    // the recording and the service.
                    case "exit_app":
                        if (!AudioService.recordingNow) {
                            finishAffinity();
                            System.exit(0);
                        } else {
                           exitRequested = true;
                            if (powerCheck.isChecked()) {
                                programmaticToggle = false;
                                powerCheck.performClick();
                                programmaticToggle = true;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Formats a value given in thousandths as whole units, switching to one decimal with a k
     * suffix from 1000 units. Examples: 60000 gives "60", 1500000 gives "1.5k", and 14000000 gives
     * "14.0k", which is shortened to "14k". Equalizer center frequencies are read in milliHertz,
     * so the result is in Hertz.
     */
    public static String formatCount(int value) {
        int num = value / 1000;
        if (num < 1000) {
            return String.format(Locale.getDefault(), "%d", num);
        }
        return String.format(Locale.getDefault(), "%.1fk", num / 1000f)
                .replace(".0", "");
    }

    /**
     * Shows one container per equalizer band the device reports (5 if the count is unknown) and
     * hides the rest. Each visible band is labelled with its center frequency, and its slider
     * saves the level and sends it to AudioEngine. The listener is attached before setProgress
     * restores the saved level (default 50), so a restored level that differs from the current
     * position is sent too.
     */
    private void setupEqualizerBands() {
        for (int j = 0; j < equalizerBands.length; j++) {
            if (j + 1 > prefs.getInt("eqNumberOfBands", 5)) {
                bandContainers[j].setVisibility(View.GONE);
            } else {
                bandContainers[j].setVisibility(View.VISIBLE);
                bandLabels[j].setText(formatCount(prefs
                        .getInt("eqCenterFrequency" + j,
                        defaultBandFrequencies[Math.min(4, j)])));
                // Copy of j for the listener, which needs an effectively final index.
                int index = j;
                equalizerBands[j].setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                updateEqualizerState();
                                prefs.edit().putInt("eqSeekBarProgress" +
                                        index, progress)
                                        .apply();
                                AudioEngine.sendCommand(AudioEngine.AudioEvent.SET_EQ_LEVEL,
                                        progress, index);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                equalizerBands[j].setProgress(prefs.getInt("eqSeekBarProgress" + j, 50));
            }
        }
    }

    /**
     * Initializes the ads SDK once; completion enables ads and loads the offers. The SDK is muted
     * and set to volume 0 before initialization completes.
     */
    private void initializeAds() {
        if (mobileAdsStarted) {
            return;
        }
        mobileAdsStarted = true;
        MobileAds.initialize(
                MainActivity.this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        adsEnabled = true;
                        loadPurchaseOffers();
                    } });
        MobileAds.setAppMuted(true);
        MobileAds.setAppVolume(0);
    }

    /**
     * Treats A2DP, SCO and BLE headset outputs as Bluetooth audio.
     */
    private static boolean isBluetoothDevice(AudioDeviceInfo device) {
        return device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    /**
     * Starts a purchase for the given ids using the cached product details. One-time products
     * match by product id, and subscriptions match by base plan id and carry that offer's token.
     * Offline only shows a short toast and the flow is still attempted. If no id matches, nothing
     * is launched. Example: ["annual"] picks the "subscription" product's first offer whose base
     * plan is "annual".
     */
    public static void launchPurchaseFlow(Activity activity, ArrayList productList) {
        if (!networkAvailable) {
            showOfflineMessage(activity);
        }
        purchaseFlowStarted = true;
        ArrayList productDetailsParamsList = new ArrayList<>();
        for (int i = 0; i < productList.size(); i++) {
            // The label lets a subscription match leave both the offer loop and this product loop,
            // as the plain break does for one-time products, so each id adds at most one entry.
            details:
            for (int j = 0; j < productDetailsList.size(); j++) {
                if (((ProductDetails) productDetailsList.get(j)).getProductType().equals(
                       "inapp")) {
                    if ((((ProductDetails) productDetailsList.get(j)).getProductId())
                            .equals(productList.get(i))) {
                        productDetailsParamsList.add(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails((ProductDetails) productDetailsList.get(j)).build());
                        break;
                    }
                } else if (((ProductDetails) productDetailsList.get(j))
                        .getProductType().equals("subs")) {
                    for (int k = 0; k < ((ProductDetails) productDetailsList
                           .get(j)).getSubscriptionOfferDetails().size(); k++) {
                        if (((ProductDetails) productDetailsList.get(j)).getSubscriptionOfferDetails().get(k)
                               .getBasePlanId().equals(productList.get(i))) {
                            productDetailsParamsList.add(
                                     BillingFlowParams.ProductDetailsParams.newBuilder()
                                          .setProductDetails(((ProductDetails)productDetailsList.get(j))).
                                              setOfferToken((((ProductDetails)productDetailsList.get(j))
                                                    .getSubscriptionOfferDetails().get(k)).getOfferToken())
                                               .build());
                            break details;
                        }
                    }
                }
            }
        }
        if (productDetailsParamsList.size() == 0) {
            return;
        }
        ImmutableList productParams = ImmutableList.copyOf(productDetailsParamsList);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productParams)
                .build();
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    public static String md5Hex(String message) {
        if (message == null || message.equals("")) {
            return "no_account";
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        digest.update(message.getBytes(Charset.forName("US-ASCII")),
                0, message.length());
        byte[] hash = digest.digest();
        BigInteger bi = new BigInteger(1, hash);
        // hash.length << 1 gives two hex digits per byte, 32 for MD5, so a hash whose leading bits
        // are zero keeps its full width.
        return String.format(Locale.getDefault(),
                "%0" + (hash.length << 1) + "x", bi);
    }

    /**
     * Pauses and hides a visible banner when the activity pauses. It uses INVISIBLE rather than
     * GONE to mark a banner that showAdBanner may bring back.
     */
    private void hideAdBanner() {
        if (adContainer.getVisibility() == View.VISIBLE) {
            bannerAdView.pause();
            bannerAdView.setVisibility(View.INVISIBLE);
            adContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts both purchase queries with a fresh accumulator and flag. onPurchaseListReceived waits
     * for both answers and then handles them together.
     */
    private void queryPurchases( ) {
        pendingPurchases = new ArrayList<>();
        firstPurchaseListReceived = false;
        billingClient.queryPurchasesAsync(
               QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
               new PurchasesResponseListener() {
                   @Override
                   public void onQueryPurchasesResponse(BillingResult billingResult,
                                  List<Purchase> list) {
                       onPurchaseListReceived(list);
                   }
               });
        billingClient.queryPurchasesAsync(
               QueryPurchasesParams.newBuilder().setProductType("subs").build(),
               new PurchasesResponseListener() {
                   @Override
                   public void onQueryPurchasesResponse(BillingResult billingResult,
                                  List<Purchase> list) {
                       onPurchaseListReceived(list);
                   }
               });
    }

    /**
     * Loads the interstitial for one slot. A failed load retries at once within the slot's retry
     * budget. A dismissed ad is replaced by a new load so the next use has one ready, and a show
     * failure only clears the slot.
     */
    private void loadRewardedAd(final AdSlot slot) {
        // Makes sure prefs exists before the callbacks and show methods read it.
        if (prefs == null) {
            prefs = getSharedPreferences("sytador",
                    Context.MODE_PRIVATE);
        }
        Bundle extras = new Bundle();

        AdRequest request = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        switch (slot) {
            case RECORD:
                InterstitialAd.load(this,
                        getApplicationContext()
                                .getResources().getString(R.string.recordAdUnitId),
                        request,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                recordRewardedAd = null;
                                recordAdRetries++;
                                if (recordAdRetries <= recordAdMaxRetries) {
                                    loadRewardedAd(AdSlot.RECORD);
                                }
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd rewardedAd) {
                                super.onAdLoaded(rewardedAd);
                                recordAdRetries = 0;
                                recordRewardedAd = rewardedAd;
                                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdClicked() {
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        recordRewardedAd = null;
                                        loadRewardedAd(AdSlot.RECORD);
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        recordRewardedAd = null;
                                    }

                                    @Override
                                    public void onAdImpression() {
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                    }
                                });
                            }
                        });
                break;
            case TRIGGER:
                InterstitialAd.load(this,
                        getApplicationContext()
                        .getResources().getString(R.string.triggerAdUnitId),
                        request,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                triggerRewardedAd = null;
                                triggerAdRetries++;
                                if (triggerAdRetries <= triggerAdMaxRetries) {
                                    loadRewardedAd(AdSlot.TRIGGER);
                                }
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd rewardedAd) {
                                super.onAdLoaded(rewardedAd);
                                triggerAdRetries = 0;
                                triggerRewardedAd = rewardedAd;
                                rewardedAd.setFullScreenContentCallback(
                                        new FullScreenContentCallback() {
                                            @Override
                                            public void onAdClicked() {

                                            }

                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                triggerRewardedAd = null;
                                                loadRewardedAd(AdSlot.TRIGGER);
                                            }

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                triggerRewardedAd = null;
                                            }

                                            @Override
                                            public void onAdImpression() {

                                            }

                                            @Override
                                            public void onAdShowedFullScreenContent() {

                                            }
                                        });
                            }
                        });
               break;
            case BUTTON:
                InterstitialAd.load(this,
                        getApplicationContext()
                                .getResources().getString(R.string.buttonAdUnitId),
                        request,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                buttonRewardedAd = null;
                                buttonAdRetries++;
                                if (buttonAdRetries <= buttonAdMaxRetries) {
                                    loadRewardedAd(AdSlot.BUTTON);
                                }
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd rewardedAd) {
                                super.onAdLoaded(rewardedAd);
                                buttonAdRetries = 0;
                                buttonRewardedAd = rewardedAd;
                                rewardedAd.setFullScreenContentCallback(
                                        new FullScreenContentCallback() {
                                            @Override
                                            public void onAdClicked() {

                                            }

                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                buttonRewardedAd = null;
                                                loadRewardedAd(AdSlot.BUTTON);
                                            }

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                buttonRewardedAd = null;
                                            }

                                            @Override
                                            public void onAdImpression() {

                                            }

                                            @Override
                                            public void onAdShowedFullScreenContent() {

                                            }
                                        });
                            }
                        });
               break;
        }
    }

    /**
     * Loads the banner at most once per activity, and only after ads are enabled, the license has
     * not failed, nothing removes ads, purchases are known and a network is present. Each gate
     * returns quietly; loadPurchaseOffers calls this again after each purchase round.
     */
    private void loadBannerAd( ) {
        if (!adsEnabled) {
            return;
        }
        if (licenseChecked && !licenseValid) {
            return;
        }
        if (prefs.getBoolean("purchased_a", false) ||
                prefs.getBoolean("subscription_active", false)) {
            return;
        }
        if (!purchaseQueryDone) {
            return;
        }
        if (adLoadRequested) {
            return;
        }
        if (!networkAvailable) {
            return;
        }
        adLoadRequested = true;
        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdLoaded() {
                // Ownership may have changed while the banner was loading. A banner that arrives
                // while paused is kept invisible so that showAdBanner reveals it on resume.
                if (!prefs.getBoolean("purchased_a", false) &&
                        !prefs.getBoolean("subscription_active", false)) {
                    if (resumed) {
                        adContainer.setVisibility(View.VISIBLE);
                        bannerAdView.setVisibility(View.VISIBLE);
                    } else {
                        adContainer.setVisibility(View.INVISIBLE);
                        bannerAdView.setVisibility(View.INVISIBLE);
                    }
                    super.onAdLoaded();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Shows the banner again on resume only if hideAdBanner left it INVISIBLE. A GONE container,
     * hidden by an unlock or a failed license, stays hidden.
     */
    private void showAdBanner() {
        if (licenseChecked && !licenseValid) {
            return;
        }
        if ((adContainer.getVisibility() == View.INVISIBLE) &&
                !(prefs.getBoolean("purchased_a", false) ||
                        prefs.getBoolean("subscription_active", false))) {
            adContainer.setVisibility(View.VISIBLE);
            bannerAdView.setVisibility(View.VISIBLE);
            bannerAdView.resume();
        }
    }

    /**
     * Warns only when e-mail options are set and listening is on.
     */
    private void onNetworkLost( ) {
        networkAvailable = false;
        updateSendIndicator();

        boolean authorizedOptionsPresent = false;

        if (prefs.getBoolean("sendAudio", false) ||
                prefs.getBoolean("triggerNotification",
                        false)) {
            authorizedOptionsPresent = true;
        }
        if (authorizedOptionsPresent && powerCheck.isChecked()) {
            showOfflineToast();
        }
    }

    /**
     * Each arriving network connects billing if it is not ready and otherwise refreshes owned
     * purchases, which in turn refreshes product details and ads.
     */
    private void onNetworkAvailable() {
        networkAvailable = true;
        updateSendIndicator();

        if (!billingReady) {
            startBillingConnection();
        } else {
            queryPurchases();
        }
    }

    /**
     * Clears licenseChecked so an earlier refusal does not block the power toggle while the new
     * answer is pending.
     */
    private void startLicenseCheck() {
        licenseChecked = false;
        licenseChecking = true;
        setProgressBarIndeterminateVisibility(true);
        licenseChecker.checkAccess(licenseCallback);
    }

    /**
     * Runs once both purchase lists are in. Owned purchases are applied, the banner gate opens and
     * the periodic purchase prompt may show, and product details are always refreshed. If anything
     * is still unowned, ads load at once when already enabled; otherwise consent is requested, or
     * the ads SDK is initialized when earlier consent allowed ads.
     */
    private void onPurchasesLoaded(List<Purchase> purchases) {
        if (purchases != null) {
            handleSubscriptionPurchases(purchases);
            purchaseQueryDone = true;
            showPurchasePrompt();
        }
        queryProductDetails();
        if (!prefs.getBoolean("subscription_active", false)) {
            if (!prefs.getBoolean("purchased_a", false) ||
                    !prefs.getBoolean("purchased_r", false) ||
                    !prefs.getBoolean("purchased_t", false)) {
                if(adsEnabled) {
                    loadPurchaseOffers();
                    return;
                }
                if (!prefs.getBoolean("canRequestAds", false)) {
                    requestConsent();
                } else {
                    initializeAds();
                }
            }
        }
    }

    // Waits for both the in-app and the subscription query before handling purchases
    private synchronized void onPurchaseListReceived(List list) {
        // With two callbacks, the second always finds the flag set. For example, the in-app list
        // arrives first and only sets the flag; the subscription list then adds its purchases and
        // the combined list is handled.
        pendingPurchases.addAll(list);
        if (firstPurchaseListReceived) {
            onPurchasesLoaded(pendingPurchases);
        } else {
            firstPurchaseListReceived = true;
        }
    }

    /**
     * Receives the license verdict. Each method returns early when the activity is finishing.
     */
    private class LicenseCallbackImpl implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            if (isFinishing()) {
                return;
            }
            Log.i("tag1", "License Accepted!");
            licenseValid = true;
            licenseChecking = false;
            licenseChecked = true;
        }

        /**
         * An error in the check itself is treated like a refusal.
         */
        @Override
        public void applicationError(int errorCode) {
            Log.i("License", "Error: " + errorCode);
            if (isFinishing()) {
                return;
            }
            dontAllow(errorCode);
        }

        /**
         * A refusal hides the banner for good, shows the license dialog built by onCreateDialog
         * and switches listening off. The view changes go through runOnUiThread.
         */
        @Override
        public void dontAllow(int reason) {
            if (isFinishing()) {
                return;
            }
            licenseValid = false;
            licenseChecking = false;
            licenseChecked = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bannerAdView.pause();
                    bannerAdView.setVisibility(View.GONE);
                    adContainer.setVisibility(View.GONE);
                    showDialog(0);
                }
            });

            if (powerCheck.isChecked()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        programmaticToggle = false;
                        powerCheck.performClick();
                        programmaticToggle = true;
                    }
                });
            }
        }
    }

    /**
     * Creates the low-importance notification channel on API 26+, where notifications need a
     * channel. Calling this again with the same id only updates the channel's name and
     * description.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notificationChannelName);
            String description = context.getString(R.string.notificationChannelDescription);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel("EAR_SCOUT_NOTIFICATIONS", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the views, probes the device equalizer on first run, restores saved state, registers
     * for AudioEngine and network events, starts the license check and wires every control. It
     * ends with the disclaimer and rating dialogs, which depend on the launch counter incremented
     * at the start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = getSharedPreferences("sytador",
                MODE_PRIVATE);
        // Launch counter used by the purchase prompt and the rating dialog. It is reset to 0 for
        // as long as the disclaimer has not been accepted.
        int launchCount = prefs.getInt("launchTimes", 0);

        prefs.edit().putInt("launchTimes", ++launchCount).apply();

        menuCheck = findViewById(R.id.menuCheck);
        statusText = findViewById(R.id.statusText);
        triggerLabel = findViewById(R.id.triggerLabel);
        subtitleText = findViewById(R.id.subtitleText);
        decibelText = findViewById(R.id.decibelText);
        triggerCountText = findViewById(R.id.triggerCountText);
        recordTriggerCheck = findViewById(R.id.recordTriggerCheck);
        sendAudioCheck = findViewById(R.id.sendAudioCheck);
        notifyCheck = findViewById(R.id.notifyCheck);
        filesButton = findViewById(R.id.filesButton);
        triggerConfigButton = findViewById(R.id.triggerConfigButton);
        activeIconLeft = findViewById(R.id.activeIconLeft);
        pulseImage = findViewById(R.id.pulseImage);
        powerCheck = findViewById(R.id.powerCheck);
        recordCheck = findViewById(R.id.recordCheck);
        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        boosterSeekBar = findViewById(R.id.boosterSeekBar);
        volumeLabel = findViewById(R.id.volumeLabel);
        boosterLabel = findViewById(R.id.boosterLabel);
        equalizerContent = findViewById(R.id.equalizerContent);
        recorderContent = findViewById(R.id.recorderContent);
        equalizerTab = findViewById(R.id.equalizerTab);
        recorderTab = findViewById(R.id.recorderTab);
        equalizerView = findViewById(R.id.equalizerView);
        recorderView = findViewById(R.id.recorderView);
        triggerPanel = findViewById(R.id.triggerPanel);
        bluetoothOnIcon = findViewById(R.id.bluetoothOnIcon);
        bluetoothOffIcon = findViewById(R.id.bluetoothOffIcon);
        recordingIndicator = findViewById(R.id.recordingIndicator);
        messageSentIcon = findViewById(R.id.messageSentIcon);
        sendIndicator = findViewById(R.id.sendIndicator);
        recordingIndicator.setVisibility(View.GONE);
        messageSentIcon.setVisibility(View.GONE);
        sendIndicator.setVisibility(View.GONE);
        spectrumView = findViewById(R.id.spectrumView);
        adContainer = findViewById(R.id.adContainer);
        bannerAdView = findViewById(R.id.bannerAdView);
        browserTab = findViewById(R.id.browserTab);
        flashLayout = findViewById(R.id.flashLayout);
        flashImage = findViewById(R.id.flashImage);
        equalizerBands = new SeekBar[10];
        bandContainers = new LinearLayout[10];
        bandLabels = new TextView[10];
        defaultBandFrequencies = new int[5];
        // First run only: a temporary Equalizer on session 0 reports the band count, level range
        // and center frequencies. These are stored so later runs need no probe, and the equalizer
        // is released right away.
        if (prefs.getInt("eqNumberOfBands", 0) == 0) {
            Equalizer equalizer = new Equalizer(0, 1);
            prefs.edit().putInt("eqNumberOfBands",
                    equalizer.getNumberOfBands()).apply();

            prefs.edit().putInt("eqBandLevelRangeMin",
                    equalizer.getBandLevelRange()[0]).apply();
            prefs.edit().putInt("eqBandLevelRangeMax",
                    equalizer.getBandLevelRange()[1]).apply();

            for (int j = 0; j < equalizer.getNumberOfBands(); j++) {
                prefs.edit().putInt("eqCenterFrequency" + j,
                        equalizer.getCenterFreq((short) j)).apply();
            }
            equalizer.setEnabled(false);
            equalizer.release();
        }
        equalizerBands[0] = findViewById(R.id.equalizerBand1);
        equalizerBands[1] = findViewById(R.id.equalizerBand2);
        equalizerBands[2] = findViewById(R.id.equalizerBand3);
        equalizerBands[3] = findViewById(R.id.equalizerBand4);
        equalizerBands[4] = findViewById(R.id.equalizerBand5);
        equalizerBands[5] = findViewById(R.id.equalizerBand6);
        equalizerBands[6] = findViewById(R.id.equalizerBand7);
        equalizerBands[7] = findViewById(R.id.equalizerBand8);
        equalizerBands[8] = findViewById(R.id.equalizerBand9);
        equalizerBands[9] = findViewById(R.id.equalizerBand10);
        bandContainers[0] = findViewById(R.id.bandContainer1);
        bandContainers[1] = findViewById(R.id.bandContainer2);
        bandContainers[2] = findViewById(R.id.bandContainer3);
        bandContainers[3] = findViewById(R.id.bandContainer4);
        bandContainers[4] = findViewById(R.id.bandContainer5);
        bandContainers[5] = findViewById(R.id.bandContainer6);
        bandContainers[6] = findViewById(R.id.bandContainer7);
        bandContainers[7] = findViewById(R.id.bandContainer8);
        bandContainers[8] = findViewById(R.id.bandContainer9);
        bandContainers[9] = findViewById(R.id.bandContainer10);
        bandLabels[0] = findViewById(R.id.bandLabel1);
        bandLabels[1] = findViewById(R.id.bandLabel2);
        bandLabels[2] = findViewById(R.id.bandLabel3);
        bandLabels[3] = findViewById(R.id.bandLabel4);
        bandLabels[4] = findViewById(R.id.bandLabel5);
        bandLabels[5] = findViewById(R.id.bandLabel6);
        bandLabels[6] = findViewById(R.id.bandLabel7);
        bandLabels[7] = findViewById(R.id.bandLabel8);
        bandLabels[8] = findViewById(R.id.bandLabel9);
        bandLabels[9] = findViewById(R.id.bandLabel10);
        // Clicking a band label resets that band to the neutral 50.
        for (int i = 0; i < bandLabels.length; i++) {
            int index = i;
            bandLabels[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    equalizerBands[index].setProgress(50);
                    updateEqualizerState();
                }
            });
        }
        final SharedPreferences authPrefs =
                getSharedPreferences("authoris", Context.MODE_PRIVATE);

        createNotificationChannel(this);
        // Runs before the checkbox listeners are attached and uses setChecked, so no click
        // listener fires here.
        resetAuthorizedOptions();
        // Registered here and removed in onDestroy.
        AudioEngine.addListener(this);
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        // The active network is also checked at once. When none is connected, onNetworkLost runs,
        // so the offline indicator and warning logic apply from the start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager =
                    getSystemService(ConnectivityManager.class);
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            if (connectivityManager.getActiveNetworkInfo() == null ||
                    !connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
                onNetworkLost();
            }
        }
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        android_id = md5Hex(android_id).toUpperCase();
        licenseCallback = new LicenseCallbackImpl();
        licenseChecker = new LicenseChecker(this, new ServerManagedPolicy
                (this,
                        new AESObfuscator(licenseSalt, getPackageName(),
                                android_id)), publicKey);

        // The check runs asynchronously; until it answers, licenseChecked is false and nothing is
        // blocked.
        startLicenseCheck();
        boolean authorizedOptionsPresent = false;
        if (prefs.getBoolean("sendAudio", false) ||
                prefs.getBoolean("triggerNotification", false)) {
            authorizedOptionsPresent = true;
        }
        // With e-mail options stored but no userid, the sign-in screen opens at start.
        if (authorizedOptionsPresent) {
            if (authPrefs.getString("userid", null) == null) {
                Intent intent = new Intent(MainActivity.this,
                        AuthActivity.class);
                startActivity(intent);
            }
        }
        // Checking the power toggle verifies the license and microphone permission, then starts
        // the service and the recorder. Unchecking it may show an ad, stops recording, the service
        // and the recorder, and restores the sliders. Other code clicks it with programmaticToggle
        // false to reuse this logic.
        powerCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (powerCheck.isChecked()) {
                        // A refused license keeps the power off until a new check passes.
                        if (!licenseValid && licenseChecked) {
                            Toast.makeText(MainActivity.this, "Please go online to check " +
                                    "license", Toast.LENGTH_SHORT).show();
                            powerCheck.setChecked(false);
                            return;
                        }

                        boolean authorizedOptionsPresent = false;

                        if (prefs.getBoolean("sendAudio", false) ||
                                prefs.getBoolean("triggerNotification",
                                        false)) {
                            authorizedOptionsPresent = true;
                        }
                        if (!networkAvailable && authorizedOptionsPresent) {
                                showOfflineToast();
                        }
                        boolean started = false;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this,
                                    Manifest.permission.RECORD_AUDIO) !=
                                    PackageManager.PERMISSION_GRANTED) {
                                if (shouldShowRequestPermissionRationale(Manifest.
                                        permission.RECORD_AUDIO)) {
                                        Toast.makeText(MainActivity.this,
                                                getResources().getString(R.string.recordPermissionRationale),
                                                Toast.LENGTH_SHORT).show();
                                }
                                // Without microphone permission the toggle is undone and the
                                // request uses code 1888; a grant for that code clicks the toggle
                                // again.
                                requestPermissions(new String[]{Manifest.
                                      permission.RECORD_AUDIO}, 1888);
                                powerCheck.setChecked(false);
                                return;
                            } else {
                                started = startAudioService();
                            }
                        } else {
                            started = startAudioService();
                        }
                        // When a trigger option is set, recording is enabled along with the
                        // recorder tab.
                        if (prefs.getBoolean("triggerRecording", false) ||
                                prefs.getBoolean("triggerNotification", false)) {
                            setRecordingEnabled(true);
                        }
                        if (started) {
                            activeIconLeft.setVisibility(View.VISIBLE);
                            pulseImage.setVisibility(View.VISIBLE);
                            RecorderControl.start(MainActivity.this);

                            triggerStartTime = System.currentTimeMillis();

                            // Marks the trigger as used, so a later power-off may show a trigger
                            // ad.
                            if (prefs.getBoolean("sendAudio", false) ||
                                    prefs.getBoolean("triggerRecording",
                                            false) ||
                                    prefs.getBoolean("triggerNotification",
                                            false)) {
                                prefs.edit().putBoolean("used_trigger",
                                        true).apply();
                            }
                        }
                    } else {
                        // Only user clicks show ads, and they alternate through lastActionAd. One
                        // power-off shows the button ad; the next skips it and may instead show
                        // the trigger ad, if a trigger option was used and listening lasted over
                        // 20 s.
                        if (programmaticToggle) {
                            if (!prefs.getBoolean("lastActionAd", true)) {
                                showButtonRewardedAd();
                                prefs.edit().putBoolean("lastActionAd", true).apply();
                            } else {
                                prefs.edit().putBoolean("lastActionAd",
                                        false).apply();
                                if (prefs.getBoolean("used_trigger", false)) {
                                    if (System.currentTimeMillis() >
                                            triggerStartTime + 20000) {
                                        showTriggerRewardedAd();
                                    }
                                }
                            }
                        }
                        AudioEngine.notifyListeners(AudioEngine.AudioEvent.UPDATE_DECIBELS, 0, null);
                        AudioEngine.notifyListeners(AudioEngine.AudioEvent.UPDATE_NUM_TRIGGER_ACTIVATIONS, 0, null);

                        // An active recording is stopped through its checkbox, so its own stop
                        // logic runs.
                        if (recordCheck.isChecked()) {
                            recordCheck.performClick();
                        }

                        // If the service is not yet marked running it may still be starting, so a
                        // second check 500 ms later stops it unless the power was switched back
                        // on.
                        if (AudioService.serviceRunning) {
                            if (serviceStopHandler != null) {
                                serviceStopHandler.removeCallbacksAndMessages(null);
                            }
                            stopService(new Intent(MainActivity.this, AudioService.class));
                            AudioService.serviceRunning = false;
                        } else {
                            if (serviceStopHandler == null) {
                                serviceStopHandler = new Handler();
                            } else {
                                serviceStopHandler.removeCallbacksAndMessages(null);
                            }
                            serviceStopHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AudioService.serviceRunning && !powerCheck.isChecked()) {
                                        stopService(new Intent(MainActivity.this, AudioService.class));
                                        AudioService.serviceRunning = false;
                                    }
                                }
                            }, 500);
                        }
                        RecorderControl.stop();
                        volumeSeekBar.setProgress(prefs.getInt("audioVolume", 50));
                        // Restores a booster level parked by startAudioService when no headphones
                        // were present.
                        if (savedBoosterLevel > 0) {
                            prefs.edit().putInt("boosterLevel", savedBoosterLevel).apply();
                        }
                        boosterSeekBar.setProgress(prefs.getInt("boosterLevel", 0));
                        activeIconLeft.setVisibility(View.GONE);
                        pulseImage.setVisibility(View.GONE);
                        // Ramps still in progress are cancelled and the sliders jump to the stored
                        // levels.
                        if (volumeRampHandler != null) {
                            volumeRampHandler.removeCallbacksAndMessages(null);
                            volumeSeekBar.setProgress(prefs.getInt("audioVolume", 50));
                        }
                        if (boosterRampHandler != null) {
                            boosterRampHandler.removeCallbacksAndMessages(null);
                            boosterSeekBar.setProgress(prefs.getInt("boosterLevel", 0));
                        }
                    }
                }
        });

        // Tab clicks update the static currentMenuTab and store the choice through selectMenuTab.
        equalizerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMenuTab = MenuTab.EQUALIZER;
                selectMenuTab(currentMenuTab);
            }
        });
        recorderTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentMenuTab = MenuTab.RECORDER;
                selectMenuTab(currentMenuTab);
            }
        });
        // The menu returns its choice to onActivityResult under menuRequest.
        menuCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =
                        new Intent(MainActivity.this,
                                MenuActivity.class);
                startActivityForResult(intent, menuRequest);
            }
        });
        // The button stays disabled until onResume, so a second tap cannot open the screen twice.
        triggerConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =
                        new Intent(MainActivity.this,
                                TriggerConfigActivity.class);
                intent.putExtra("onlyEmail", false);
                triggerConfigButton.setEnabled(false);
                startActivityForResult(intent, triggerConfigRequest);
            }
        });
        // Disabled until onResume, like the config button.
        filesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filesButton.setEnabled(false);
                startActivity(new Intent(MainActivity.this, FilesActivity.class));
            }
        });
        loadTriggerCheckboxes();
        // Record on trigger needs permissions first. A refused or pending request unchecks it, and
        // onRequestPermissionsResult clicks it again after a grant.
        recordTriggerCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recordTriggerCheck.isChecked()) {
                    if (!checkPermissions(true)) {
                        recordTriggerCheck.setChecked(false);
                        return;
                    }
                    prefs.edit().putBoolean("triggerRecording", true)
                            .apply();
                    prefs.edit().putBoolean("used_trigger",
                            true).apply();
                    sendAudioCheck.setEnabled(true);
                } else {
                    prefs.edit().putBoolean("triggerRecording",
                            false)
                            .apply();

                    if (sendAudioCheck.isChecked()) {
                        sendAudioCheck.performClick();
                    }
                    sendAudioCheck.setEnabled(false);
                }
            }
        });
        // Send audio needs a stored userid and toEmail. Without them, the option is saved as on
        // and the trigger configuration opens, except offline, where the box is unchecked instead.
        sendAudioCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sendAudioCheck.isChecked()) {
                    if (!networkAvailable) {
                        showOfflineToast();
                    }
                    final String username =
                            authPrefs.getString("userid", null);
                    if (username == null || prefs.getString("toEmail",
                            "").equals("")) {
                        if (!networkAvailable) {
                            sendAudioCheck.setChecked(false);
                        } else {
                            prefs.edit().putBoolean("sendAudio", true).apply();
                            prefs.edit().putBoolean("used_trigger",
                                    true).apply();
                            triggerConfigButton.performClick();
                        }
                        return;
                    } else {
                        prefs.edit().putBoolean("sendAudio", true).apply();
                        prefs.edit().putBoolean("used_trigger",
                                true).apply();
                        boolean authorizedOptionsPresent = false;

                        if (prefs.getBoolean("sendAudio", false) ||
                                prefs.getBoolean("triggerNotification",
                                        false)) {
                            authorizedOptionsPresent = true;
                        }
                        if (authorizedOptionsPresent) {
                            if (authPrefs.getString("userid", null) == null) {
                                Intent intent = new Intent(MainActivity.this,
                                        AuthActivity.class);
                                startActivity(intent);
                            }
                        }
                    }
                } else {
                    prefs.edit().putBoolean("sendAudio",
                            false).apply();
                }
                updateSendIndicator();
            }
        });
        // Notify follows the same rules as send audio, using the triggerNotification preference.
        notifyCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (notifyCheck.isChecked()) {
                    if (!networkAvailable) {
                        showOfflineToast();
                    }
                    final String username =
                            authPrefs.getString("userid", null);
                    if (username == null || prefs.getString("toEmail",
                            "").equals("")) {
                        if (!networkAvailable) {
                            notifyCheck.setChecked(false);
                        } else {
                            prefs.edit().putBoolean("triggerNotification",
                                    true).apply();
                            prefs.edit().putBoolean("used_trigger",
                                    true).apply();
                            triggerConfigButton.performClick();
                        }
                        return;
                    } else {
                        prefs.edit().putBoolean("triggerNotification", true)
                                .apply();
                        prefs.edit().putBoolean("used_trigger",
                                true).apply();
                        boolean authorizedOptionsPresent = false;

                        if (prefs.getBoolean("sendAudio", false) ||
                                prefs.getBoolean("triggerNotification",
                                        false)) {
                            authorizedOptionsPresent = true;
                        }
                        if (authorizedOptionsPresent) {
                            if (authPrefs.getString("userid", null) == null) {
                                Intent intent = new Intent(MainActivity.this,
                                        AuthActivity.class);
                                startActivity(intent);
                            }
                        }
                    }
                } else {
                    prefs.edit().putBoolean("triggerNotification", false)
                            .apply();
                }
                updateSendIndicator();
            }
        });
        // Recording with the power off switches the power on first and leaves START_RECORDING to
        // the EQ_STARTED event. If the power did not come on, for example because permission is
        // pending, the click ends there. With the power already on, the command is sent at once.
        recordCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recordCheck.isChecked()) {
                    if (!checkPermissions(false)) {
                        recordCheck.setChecked(false);
                        return;
                    }
                    recordingStartTime = System.currentTimeMillis();
                    if (!powerCheck.isChecked()) {
                        autoStartedRecording = true;
                        programmaticToggle = false;
                        powerCheck.performClick();
                        programmaticToggle = true;
                        if (powerCheck.isChecked()) {
                            recordingPending = true;
                        } else {
                            return;
                        }
                    } else {
                        AudioEngine.sendCommand(AudioEngine.AudioEvent.START_RECORDING, 0, 0);
                    }
                } else {
                    // Stopping shows AppStatus.lastMessage when it is present, turns off a power
                    // that was switched on for this recording, and stops the blinking indicator.
                    recordingPending = false;
                    AudioEngine.sendCommand(
                            AudioEngine.AudioEvent.STOP_RECORDING, 0, 0);
                    if (AppStatus.lastMessage != null) {
                        Toast.makeText(MainActivity.this,
                                AppStatus.lastMessage,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (autoStartedRecording) {
                        if (powerCheck.isChecked()) {
                            programmaticToggle = false;
                            powerCheck.performClick();
                            programmaticToggle = true;
                        }
                        autoStartedRecording = false;
                        volumeSeekBar.setProgress(prefs.getInt("audioVolume", 50));
                    }
                    if (blinkHandler != null) {
                        blinkHandler.removeCallbacksAndMessages(null);
                        recordingIndicator.setVisibility(View.GONE);
                    }
                    // Record ads alternate through lastActionAd. They also need over 5 s of
                    // recording, no record or subscription purchase, and a loaded ad. lastActionAd
                    // is set true only when an ad was actually shown.
                    if (!prefs
                            .getBoolean("lastActionAd",
                                    true)) {
                        if (!(prefs
                                .getBoolean("purchased_r", false) ||
                                prefs.getBoolean("subscription_active", false))) {
                            if (System.currentTimeMillis() >
                                    recordingStartTime + 5000) {
                                if (recordRewardedAd != null) {
                                    recordRewardedAd.show(MainActivity.this);
                                    prefs.edit().putBoolean("lastActionAd",
                                            true).apply();
                                }
                            }
                        }
                    } else {
                        prefs.edit().putBoolean("lastActionAd",
                                false).apply();
                    }
                }
            }
        });

        // User moves cancel any start-up ramp and store the new volume. Every change, from the
        // ramp or the user, is sent with a flag telling AudioEngine whether the user made it.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (volumeRampHandler != null) {
                        volumeRampHandler.removeCallbacksAndMessages(null);
                    }
                    if (boosterRampHandler != null) {
                        boosterRampHandler.removeCallbacksAndMessages(null);
                    }
                    volumeChanged = true;
                    prefs.edit().putInt("audioVolume", progress).apply();
                }
                AudioEngine.sendCommand(AudioEngine.AudioEvent.SET_AT_VOLUME, progress,
                        fromUser ? 1 : 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        boosterSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Example: with a stored level of 10, a tap at 40 more than 100 ms after
                        // the last change is undone and the slider is set back to 10. A drag is
                        // accepted when each step stays within 5 of the stored level or comes
                        // within 100 ms of the previous change. The undo's setProgress returns
                        // here with fromUser false and sends the stored level.
                        if (fromUser) {
                            // Ignore large jumps that are not part of a continuous drag
                            if (Math.abs(progress -
                                    prefs.getInt("boosterLevel", 0)) > 5) {
                               if (System.currentTimeMillis() >
                                       boosterChangeTime + 100) {
                                    boosterSeekBar.setProgress(prefs.getInt("boosterLevel", 0));
                                    savedBoosterLevel = 0;
                                    return;
                                }
                            }
                           boosterChangeTime = System.currentTimeMillis();
                           if (volumeRampHandler != null) {
                               volumeRampHandler.removeCallbacksAndMessages(null);
                           }
                           if (boosterRampHandler != null) {
                               boosterRampHandler.removeCallbacksAndMessages(null);
                           }
                            volumeChanged = true;
                            prefs.edit().putInt("boosterLevel", progress).apply();
                        }
                        AudioEngine.sendCommand(AudioEngine.AudioEvent.UPDATE_BOOST_GAIN, progress, fromUser ? 1 : 0);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
        // With trigger options stored, the screen opens on the recorder tab. Clicking the tab also
        // stores it as menuItemSelected, so the restore below keeps it.
        if ((prefs.getBoolean("triggerRecording", false) ||
                prefs.getBoolean("sendAudio", false) ||
                prefs.getBoolean("triggerNotification", false)) &&
                recorderTab.getVisibility() == View.VISIBLE) {
            recorderTab.performClick();
        }
        // Setting the sliders here sends the stored volume and booster to AudioEngine through
        // their listeners, unless a value equals the slider's current position.
        volumeSeekBar.setProgress(prefs.getInt("audioVolume", 50));
        boosterSeekBar.setProgress(prefs.getInt("boosterLevel", 0));
        setupEqualizerBands();
        // Maps the stored ordinal back to a tab; an unknown value keeps the static field's current
        // tab.
        switch (prefs.getInt("menuItemSelected", 0)) {
            case 0: currentMenuTab = MenuTab.EQUALIZER;
                break;
            case 1: currentMenuTab = MenuTab.RECORDER;
                break;
            case 2: currentMenuTab = MenuTab.EMAILER;
                break;
            case 3: currentMenuTab = MenuTab.BROWSER;
                break;
        }

        selectMenuTab(currentMenuTab);
        AudioEngine.notifyListeners(AudioEngine.AudioEvent.UPDATE_DECIBELS, 0, null);
        if (prefs.getBoolean("showRecordTab", true)) {
            setRecordingEnabled(true);
        } else {
            setRecordingEnabled(false);
        }
        if (prefs.getBoolean("showBoosterSlider", true)) {
            setBoosterVisible(true);
        } else {
            setBoosterVisible(false);
        }
        // Storage permissions are requested only where storageAllowed is true, as set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Environment.isExternalStorageLegacy()) {
                storageAllowed = true;
            }
        } else {
            storageAllowed = true;
        }
        // Portrait is locked, and the listener switches between portrait and reverse portrait.
        // 135..225 degrees gives reverse portrait, 0..45 and 315..359 give portrait, and other
        // angles keep the current setting. The listener is enabled in onResume and disabled in
        // onPause.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                if ((orientation > 45) && (orientation < 315)) {
                    if ((orientation >= 135) && (orientation <= 225)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
    };
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        updateBluetoothIcon();

        // If the device volume has risen since it was last seen, the app volume is scaled down by
        // the same ratio. Example: last 5 and now 10 give a ratio of 2, so a stored volume of 50
        // becomes 25. The default of 100 prevents scaling on the first run unless the device
        // reports more than that.
        int deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (deviceVolume > prefs.getInt("last_device_volume", 100)) {
            float volumeRatio = deviceVolume / (float) prefs.getInt("last_device_volume", 100);
            int newVolume = Math.round(prefs.getInt("audioVolume", 50) / volumeRatio);
            prefs.edit().putInt("audioVolume", newVolume).apply();
        }
        prefs.edit().putInt("last_device_volume", deviceVolume).apply();

        // Until the disclaimer is accepted the launch counter stays at 0, so the prompts count
        // only launches after consent.
        if (!prefs.getBoolean("disclaimerConsent", false)) {
            prefs.edit().putInt("launchTimes", 0).apply();
            Intent intent = new Intent(MainActivity.this,DialogActivity.class);
            intent.putExtra("disclaimer", true);
            startActivity(intent);
        }
        int launches = prefs.getInt("launchTimes", 0);
        // The rating dialog shows when launches equal 2^(2 + ratingDialogs) - 1: launch 3 with no
        // dialogs shown yet, 7 after one, and up to 63 after four. It stops after five dialogs or
        // once rating is complete.
        int thresholdNum = (int) Math.pow(2, 2 + prefs.getInt("ratingDialogs", 0));
        if ((launches + 2 == thresholdNum + 1) &&
                !prefs.getBoolean("ratingComplete", false) &&
                prefs.getInt("ratingDialogs", 0) < 5) {
            Intent intent = new Intent(MainActivity.this, DialogActivity.class);
            intent.putExtra("rating", true);
            startActivity(intent);
        }
    }

    /**
     * Every dialog id builds the license dialog shown by dontAllow. Its buttons open the store
     * page and finish, finish, or re-check. It cannot be cancelled, and any key press finishes the
     * activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.licenseDialogMessage))
                .setMessage(getResources().getString(R.string.licenseDialogMessage))
                .setPositiveButton("Get", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
                                .parse("http://play.google.com/store/apps/details?id="
                                        + MainActivity.this.getPackageName()));
                        MainActivity.this.startActivity(intent);
                        MainActivity.this.finish();
                    }
                }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                }).setNeutralButton("Re-Check", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLicenseCheck();
                    }
                }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Log.i("License", "Key Listener");
                        MainActivity.this.finish();
                        return true;
                    }
                }).create();
    }

    /**
     * Shows the trigger ad unless trigger or a subscription is owned. When an ad is shown,
     * used_trigger is cleared, so the next trigger ad needs new trigger use.
     */
    private void showTriggerRewardedAd( ) {
        if (prefs.getBoolean("purchased_t", false) ||
                prefs.getBoolean("subscription_active", false)) {
            return;
        }
        if (triggerRewardedAd != null) {
            triggerRewardedAd.show(MainActivity.this);
            prefs.edit().putBoolean("used_trigger", false).apply();
        }
    }

    /**
     * Shows the ad only when neither recording, trigger nor a subscription is owned and an ad is
     * loaded.
     */
    private void showButtonRewardedAd( ) {
        if (prefs.getBoolean("purchased_t", false) ||
                prefs.getBoolean("purchased_r", false) ||
                prefs.getBoolean("subscription_active", false)) {
            return;
        }
        if (buttonRewardedAd != null) {
            buttonRewardedAd.show(MainActivity.this);
        }
    }

    /**
     * Undoes the AudioEngine and network registrations made in onCreate.
     */
    @Override
    protected void onDestroy( ) {
        super.onDestroy();
        AudioEngine.removeListener(this);
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    }

    /**
     * Stores the music stream volume whenever a volume key is pressed; onCreate compares it with
     * the volume at the next start.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            try {
                int deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                prefs.edit().putInt("last_device_volume", deviceVolume).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unregisters the Bluetooth receiver registered in onResume, so it only runs while the
     * activity is in the foreground.
     */
    @Override
    protected void onPause( ) {
        super.onPause();
        resumed = false;
        hideAdBanner();
        orientationListener.disable();

        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }
    }

    /**
     * Each grant re-clicks the checkbox that asked, so its listener calls checkPermissions again
     * and moves on to the next missing permission. A denial leaves the checkbox off, and results
     * with no entries are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == recordAudioRequest && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!recordCheck.isChecked()) {
                    recordCheck.performClick();
                }
            }
        }
        if (requestCode == recordAudioTriggerRequest && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!recordTriggerCheck.isChecked()) {
                    recordTriggerCheck.performClick();
                }
            }
        }
        // Record permission requested by the power button
        if (requestCode == 1888) {
            // For the power button, a grant clicks the toggle again; a denial resets the toggle,
            // the indicators and the pending recording state.
            if (grantResults.length > 0 && grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED) {
                programmaticToggle = false;
                powerCheck.performClick();
                programmaticToggle = true;
            } else {
                powerCheck.setChecked(false);
                pulseImage.setVisibility(View.GONE);
                activeIconLeft.setVisibility(View.GONE);
                recordCheck.setChecked(false);
                autoStartedRecording = false;
                recordingPending = false;
                Toast.makeText(this, getResources().getString(R.string.recordPermissionRationale),
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        // After a storage grant, recordCheck is clicked again once checkPermissions passes and
        // microphone permission is held.
        if (requestCode == readStorageRequest && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                if (checkPermissions(false)) {
                    if (!recordCheck.isChecked()) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED) {
                            recordCheck.performClick();
                        }
                    }
                }
         }
        if (requestCode == readStorageTriggerRequest && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                if (checkPermissions(true)) {
                    if (!recordTriggerCheck.isChecked()) {
                        recordTriggerCheck.performClick();
                    }
                }
        }
        if (requestCode == writeStorageRequest && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                if (checkPermissions(false)) {
                    if (!recordCheck.isChecked()) {
                        if (ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED) {
                            recordCheck.performClick();
                        }
                    }
                }
        }
        if (requestCode == writeStorageTriggerRequest && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (checkPermissions(true)) {
                    if (!recordTriggerCheck.isChecked()) {
                        recordTriggerCheck.performClick();
                    }
                }
            }
        }
    }

    /**
     * Asks for the next missing permission and returns false, or returns true when all are held.
     * The microphone comes first, then write and read storage, the latter two only when
     * storageAllowed is true. triggering picks the request codes, so the answer re-clicks the
     * right checkbox. Below API 23, permissions are granted at install and this returns true.
     */
    public boolean checkPermissions(boolean triggering) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(MainActivity.this, getResources()
                            .getString(R.string.recordPermissionRationale),
                            Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO},
                        triggering ? recordAudioTriggerRequest : recordAudioRequest);
                return false;
            } else if (storageAllowed &&
                    ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        triggering ? writeStorageTriggerRequest : writeStorageRequest);
                return false;
            } else if (storageAllowed &&
                    ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]
                                {Manifest.permission.READ_EXTERNAL_STORAGE},
                        triggering ? readStorageTriggerRequest : readStorageRequest);
                return false;
            }
        }
        return true;
    }

    /**
     * Re-enables the buttons that were disabled when clicked, sends UPDATE_NUM_TRIGGER_ACTIVATIONS
     * to AudioEngine and registers the Bluetooth receiver until onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        showAdBanner();
        orientationListener.enable();
        triggerConfigButton.setEnabled(true);
        filesButton.setEnabled(true);
        AudioEngine.sendCommand(AudioEngine.AudioEvent.UPDATE_NUM_TRIGGER_ACTIVATIONS, 0, 0);
        IntentFilter bluetoothIntent = new IntentFilter();
        bluetoothIntent.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothIntent.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        registerReceiver(bluetoothReceiver, bluetoothIntent);
    }

    /**
     * A connect event starts the polling in retryBluetoothConnection. A disconnect that leaves no
     * Bluetooth audio clears the connected state, switches listening off unless a power restart is
     * pending, and swaps the icons.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                if(intent.getIntExtra(
                        BluetoothAdapter.EXTRA_CONNECTION_STATE, 0) == BluetoothAdapter.STATE_CONNECTED) {
                    bluetoothStateChanging = true;
                    retryBluetoothConnection();
                }
                if(intent.getIntExtra(
                        BluetoothAdapter.EXTRA_CONNECTION_STATE, 0) == BluetoothAdapter.STATE_DISCONNECTED) {
                    if (bluetoothConnected && !isBluetoothAudioConnected()) {
                        bluetoothConnected = false;

                        if (powerCheck.isChecked() && !pendingBluetoothAdjust) {
                            programmaticToggle = false;
                            powerCheck.performClick();
                            programmaticToggle = true;
                        }
                        pendingBluetoothAdjust = false;
                        bluetoothOnIcon.setVisibility(View.GONE);
                        bluetoothOffIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Sets the Bluetooth icons and bluetoothConnected from the current outputs; onCreate calls it
     * once.
     */
    private void updateBluetoothIcon() {
        if (isBluetoothAudioConnected()) {
            bluetoothOnIcon.setVisibility(View.VISIBLE);
            bluetoothOffIcon.setVisibility(View.GONE);
            bluetoothConnected = true;
        } else {
            bluetoothConnected = false;
            bluetoothOnIcon.setVisibility(View.GONE);
            bluetoothOffIcon.setVisibility(View.VISIBLE);

        }
    }

    /**
     * On API 31+, looks for a Bluetooth output among the output devices and records the device
     * count used by the retry logic. Older releases ask the adapter whether the headset profile is
     * connected, and a SecurityException counts as not connected.
     */
    public boolean isBluetoothAudioConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            deviceScanned = true;
            AudioDeviceInfo[] devices =
                    audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            lastDeviceCount = devices.length;
            // While a connection is settling, savedDeviceCount keeps the count from before it.
            if (!bluetoothStateChanging) {
                savedDeviceCount = lastDeviceCount;
            }
            return Arrays
                    .stream(devices)
                    .anyMatch(device -> isBluetoothDevice(device));
        } else {
            BluetoothAdapter bluetoothAdapter =
                    BluetoothAdapter.getDefaultAdapter();
            try {
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()
                        || bluetoothAdapter.getProfileConnectionState(
                        BluetoothProfile.HEADSET) !=
                        BluetoothProfile.STATE_CONNECTED) {
                    return false;
                }
                return true;
            } catch (SecurityException e) {
                return false;
            }
        }
    }
}
