/*
 * Lets the user pick any of three one-time products, shows their combined localized price, and
 * returns the chosen product IDs to the caller. Purchase flags and prices come from the "sytador"
 * shared preferences. Products already bought are hidden and left out of the selection.
 * updateSelection recomputes the list and the total after each checkbox click. Buying sets
 * RESULT_OK and plays a shrink animation before finishing, while cancel finishes at once.
 */
package sytador.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import sytador.app.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class RemoveAdsActivity extends Activity {

    SharedPreferences prefs;

    TextView statusText;
    TextView priceText;
    CheckBox adsCheck, recordCheck, triggerCheck;
    CheckBox buyButton, cancelButton;
    LinearLayout container;

    ArrayList selectedProducts = new ArrayList();
    Handler handler;

    String selection;

    /**
     * Rebuilds selectedProducts from the boxes that are checked and not yet purchased, adding up
     * their prices in micros. It then formats the total in the device locale with the stored
     * currency code, which defaults to USD. For example, 1990000 plus 2990000 micros gives
     * 4980000, which divided by one million is 4.98 and shows as $4.98 under a US locale.
     */
    private String updateSelection() {

        selectedProducts.clear();
        long price_micros = 0l;

        // A product stays out of the list when its purchased flag is set, even if its box is
        // checked.
        if (
                adsCheck.isChecked() &&
                        prefs.getBoolean("purchased_a", false) == false) {
            selectedProducts.add("managed.product.a");
            price_micros += prefs.getLong("priceMicrosAds", 0L);
        }


        if (recordCheck.isChecked() &&
                prefs.getBoolean("purchased_r", false) == false) {
            selectedProducts.add("managed.product.b");
            price_micros += prefs.getLong("priceMicrosRec", 0L);
        }

        if (triggerCheck.isChecked() &&
                prefs.getBoolean("purchased_t", false) == false) {
            selectedProducts.add("managed.product.c");
            price_micros += prefs.getLong("priceMicrosTrg", 0L);
        }

        NumberFormat localizedFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
        // currency code.
        localizedFormat.setCurrency(Currency.getInstance(prefs.getString(
                "currencyCode", "USD")));

        // Uses float division. With no box selected the total is 0, and the formatted zero amount
        // is still shown.
        float price = 1.0f * price_micros / 1000000;
        String price_str = localizedFormat.format(price);

        priceText.setText(price_str);

        selection = "";
        return "";
    }

    /**
     * Hides the boxes of bought products, then calls updateSelection so the price text is filled
     * in before the first click.
     */
    private void hidePurchasedOptions() {
        if (prefs.getBoolean("purchased_a", false) == true)
            adsCheck.setVisibility(View.GONE);
        if (prefs.getBoolean("purchased_r", false) == true)
            recordCheck.setVisibility(View.GONE);
        if (prefs.getBoolean("purchased_t", false) == true)
            triggerCheck.setVisibility(View.GONE);

        updateSelection();
    }

    /**
     * Shows the status text and hides cancel so it can no longer be tapped. After one second the
     * container shrinks to nothing over 500 ms. At 1500 ms, when that animation ends, the activity
     * finishes with no transition.
     */
    private void finishWithAnimation() {
        statusText.setText(getResources().getString(R.string.purchase_status));
        cancelButton.setVisibility(View.INVISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both animate() calls return the same animator for the view, so scaleX and scaleY
                // shrink together.
                container.animate()
                        .scaleX(0.0f)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setDuration(500);
                container.animate()
                        .scaleY(0.0f)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setDuration(500);
            }
        }, 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(0,0);
            }
        }, 1500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        overridePendingTransition(R.anim.transition, R.anim.transition);

        prefs = getSharedPreferences("sytador", MODE_PRIVATE);
        buyButton = findViewById(R.id.buy_button);
        cancelButton = findViewById(R.id.cancel_button);
        adsCheck = findViewById(R.id.ads_check);
        recordCheck = findViewById(R.id.record_check);
        triggerCheck = findViewById(R.id.trigger_check);
        statusText = findViewById(R.id.status_text);
        priceText = findViewById(R.id.price_text);

        container = findViewById(R.id.remove_ads_container);
        // Starts the dialog at zero size and grows it to full size on both axes over 500 ms.
        container.setScaleX(0.0f);
        container.setScaleY(0.0f);
        container.animate()
                .scaleX(1.0f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(500);
        container.animate()
                .scaleY(1.0f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(500);

        // Used by finishWithAnimation to schedule the delayed finish.
        handler = new Handler();

        hidePurchasedOptions();

        adsCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSelection();
            }
        });


        recordCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the record box in either direction clears the trigger box, and
                // checking trigger forces record on, so clicks never leave trigger checked with
                // record unchecked.
                triggerCheck.setChecked(false);
                updateSelection();
            }
        });


        triggerCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordCheck.setChecked(true);
                updateSelection();
            }
        });


        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // buyButton is a CheckBox whose state flips before onClick, so only a click that
                // checks it acts. An empty selection unchecks it again and returns nothing.
                if (buyButton.isChecked() == true) {
                    if (selectedProducts.size() == 0) {
                        buyButton.setChecked(false);
                        return;
                    }
                    Intent data = new Intent();
                    data.putExtra("purchaseSelectionList", selectedProducts);
                    data.putExtra("purchaseSelection",
                            selection);
                    setResult(RESULT_OK, data);

                    finishWithAnimation();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                if (cancelButton.isChecked() == true) {
                    finish();
                    overridePendingTransition(0,0);
                }
            }
        });
    }
}
