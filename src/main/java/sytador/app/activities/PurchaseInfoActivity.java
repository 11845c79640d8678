/*
 * Shows a paywall with three plans (one-time, annual, monthly) and returns the chosen product ID
 * to the caller. selectPlan and deselectPlan keep one plan highlighted and record its ID in
 * selectedProducts, which starts as the annual plan. Prices and the trial flag come from the
 * "sytador" shared preferences through updatePrices. The Continue button returns the list with
 * RESULT_OK under "purchaseSelectionList", while the close button and the back action return
 * RESULT_CANCELED. Once an annual price is stored, the trial button switches between the trial
 * text and the trial details.
 */
package sytador.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import sytador.app.R;

import java.util.ArrayList;

public class PurchaseInfoActivity extends AppCompatActivity {
    CheckBox closeButton;
    /**
     * Shared preferences file "sytador", which holds the price strings, the per-month annual price
     * and the trial flag that this screen reads.
     */
    SharedPreferences prefs;
    /**
     * Holds the product ID strings the caller receives. selectPlan clears it first, so after any
     * selection it holds one ID, e.g. ["annual"] by default.
     */
    ArrayList selectedProducts = new ArrayList();

    TextView trialButton;
    TextView freeTrialText;
    CheckBox oneTimeCheck, annualCheck, monthlyCheck;
    TextView oneTimeTitle, oneTimePrice, oneTimeDescription;
    TextView annualTitle, annualPrice, annualPerMonth;
    TextView monthlyTitle, monthlyPrice, monthlyDescription;
    TextView restoreLink, privacyLink;
    AppCompatButton continueButton;
    TextView annualBadge;
    LinearLayout trialContainer;

    final int requestCode = 1000;

    /**
     * Makes the back action end the screen the same way as the close button, with RESULT_CANCELED
     * and no data.
     */
    OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override public void handleOnBackPressed() {
            PurchaseInfoActivity.this.setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Makes plan the highlighted choice. It replaces the recorded product ID, unchecks and greys
     * the other two plans through deselectPlan, then colours the chosen plan's texts, and for
     * annual also its badge. It does not check the chosen box itself; the checkbox listeners rely
     * on the click having already checked it.
     */
    private void selectPlan(PurchasePlan plan){
        // Clearing first keeps the list to a single ID; without it, repeated selections would pile
        // up, e.g. ["annual", "monthly"].
        selectedProducts.clear();
        switch(plan) {
            case ONE_TIME:{
                selectedProducts.add("single_payment");
                deselectPlan(PurchasePlan.ANNUAL);
                deselectPlan(PurchasePlan.MONTHLY);
                oneTimeTitle.setTextColor(ContextCompat.getColor(this, R.color.plan_selected));
                oneTimePrice.setTextColor(ContextCompat.getColor(this, R.color.plan_selected));
                oneTimeDescription.setTextColor(ContextCompat.getColor(this, R.color.plan_selected));
                break;
            }
            case ANNUAL:{
                selectedProducts.add("annual");
                deselectPlan(PurchasePlan.ONE_TIME);
                deselectPlan(PurchasePlan.MONTHLY);
                // Only the annual plan has a badge, so only this branch swaps its background.
                annualBadge.setBackgroundResource(R.drawable.badge_selected);
                annualTitle.setTextColor(ContextCompat.getColor(this, R.color.plan_selected));
                annualPrice.setTextColor(ContextCompat.getColor(this, R.color.plan_selected));
                annualPerMonth.setTextColor(ContextCompat.getColor(this, R.color.plan_selected));
                break;
            }
            case MONTHLY:{
                selectedProducts.add("monthly");
                deselectPlan(PurchasePlan.ONE_TIME);
                deselectPlan(PurchasePlan.ANNUAL);
                monthlyTitle.setTextColor(ContextCompat.getColor(this, R.color.plan_selected));
                monthlyPrice.setTextColor(ContextCompat.getColor(this, R.color.plan_selected));
                monthlyDescription.setTextColor(ContextCompat.getColor(this, R.color.plan_selected));
                break;
            }
        }
    }

    /**
     * Reverses the selected styling for one plan: it unchecks the box, sets the texts to the
     * unselected colour and, for annual, resets the badge. It leaves selectedProducts alone,
     * because selectPlan rebuilds that list.
     */
    private void deselectPlan(PurchasePlan plan){
        switch(plan) {
            case ONE_TIME: {
                oneTimeCheck.setChecked(false);
                oneTimeTitle.setTextColor(ContextCompat.getColor(this, R.color.plan_unselected));
                oneTimePrice.setTextColor(ContextCompat.getColor(this, R.color.plan_unselected));
                oneTimeDescription.setTextColor(ContextCompat.getColor(this, R.color.plan_unselected));
                break;
            }
            case ANNUAL:{
                annualCheck.setChecked(false);
                annualBadge.setBackgroundResource(R.drawable.badge_unselected);
                annualTitle.setTextColor(ContextCompat.getColor(this, R.color.plan_unselected));
                annualPrice.setTextColor(ContextCompat.getColor(this, R.color.plan_unselected));
                annualPerMonth.setTextColor(ContextCompat.getColor(this, R.color.plan_unselected));
                break;
            }
            case MONTHLY:{
                monthlyCheck.setChecked(false);
                monthlyTitle.setTextColor(ContextCompat.getColor(this, R.color.plan_unselected));
                monthlyPrice.setTextColor(ContextCompat.getColor(this, R.color.plan_unselected));
                monthlyDescription.setTextColor(ContextCompat.getColor(this, R.color.plan_unselected));
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeds the default annual choice before the views exist. selectPlan later replaces it
        // with the same ID once the views are found.
        selectedProducts.clear();
        selectedProducts.add("annual");
        setContentView(R.layout.activity_purchase_info);

        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseInfoActivity.this.setResult(RESULT_CANCELED );
                finish();
            }
        });

        // Must be assigned before updatePrices below, which reads every price and the trial flag
        // from this file.
        if (prefs == null) prefs = getSharedPreferences("sytador", MODE_PRIVATE);

        oneTimeCheck = findViewById(R.id.one_time_check);
        annualCheck = findViewById(R.id.annual_check);
        annualBadge = findViewById(R.id.annual_badge);
        monthlyCheck = findViewById(R.id.monthly_check);

        oneTimeTitle = findViewById(R.id.one_time_title);
        oneTimePrice = findViewById(R.id.one_time_price);
        oneTimeDescription = findViewById(R.id.one_time_description);

        annualTitle = findViewById(R.id.annual_title);
        annualPrice = findViewById(R.id.annual_price);
        annualPerMonth = findViewById(R.id.annual_per_month);

        monthlyTitle = findViewById(R.id.monthly_title);
        monthlyPrice = findViewById(R.id.monthly_price);
        monthlyDescription = findViewById(R.id.monthly_description);

        freeTrialText = findViewById(R.id.free_trial_text);
        // Runs after the price, per-month, badge and trial-text views are found and before the
        // links and buttons. It touches only those views, so moving it earlier would dereference
        // null fields.
        updatePrices();

        restoreLink = findViewById(R.id.restore_link);
        privacyLink = findViewById(R.id.privacy_link);
        trialButton = findViewById(R.id.trial_button);
        trialContainer = findViewById(R.id.trial_container);
        continueButton = findViewById(R.id.continue_button);

        // Applies the default highlighting. It must come after all plan views are found, since
        // selectPlan and deselectPlan touch the views of all three plans.
        selectPlan(PurchasePlan.ANNUAL);

        restoreLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {/* restoring purchases is not handled here */}
        });

        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.app-vendor.example/privacy-policy.html"));
                PurchaseInfoActivity.this.startActivity(intent);
            }
        });

        trialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String formattedAnnualPrice;
                // A missing annual price is treated as prices never having been loaded, so the
                // offline message is shown and the layout is left unchanged.
                formattedAnnualPrice = prefs.getString("priceFormattedAnnual", null);

                if (formattedAnnualPrice == null) {
                    MainActivity.showOfflineMessage(PurchaseInfoActivity.this);
                } else {

                    // Refreshes the prices first, which can also set the trial text INVISIBLE. The
                    // visibility check below then sends that case to the else branch, which makes
                    // the text visible again.
                    updatePrices();
                    // Toggles the view. While the trial text is showing, it is swapped for the
                    // trial details and the button label is upper-cased; otherwise the text is
                    // restored, the details are hidden and the label is reset from resources.
                    if (freeTrialText.getVisibility() == View.VISIBLE && prefs.getString("priceFormattedAnnual", null) != null) {
                        freeTrialText.setVisibility(View.GONE);
                        trialContainer.setVisibility(View.VISIBLE);
                        trialButton.setText(trialButton.getText().toString().toUpperCase());
                    } else {
                        freeTrialText.setVisibility(View.VISIBLE);
                        trialContainer.setVisibility(View.GONE);
                        trialButton.setText(getResources().getString(R.string.trial_button_label));
                    }
                }
            }
        });


        oneTimeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles before onClick runs, so an unchecked state means the user
                // tapped the plan that was already selected. Re-checking it stops a plan from
                // being deselected that way, while a new check goes to selectPlan, which clears
                // the other plans.
                if(oneTimeCheck.isChecked() == false) oneTimeCheck.setChecked(true);
                else selectPlan(PurchasePlan.ONE_TIME);
            }
        });

        annualCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the one-time box: tapping the selected plan keeps it checked rather
                // than leaving no plan selected.
                if(annualCheck.isChecked() == false) annualCheck.setChecked(true);
                else  selectPlan(PurchasePlan.ANNUAL);
            }

        });

        monthlyCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the one-time box: tapping the selected plan keeps it checked rather
                // than leaving no plan selected.
                if(monthlyCheck.isChecked() == false) monthlyCheck.setChecked(true);
                else  selectPlan(PurchasePlan.MONTHLY);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The ArrayList goes into the Intent as a Serializable extra, e.g. ["monthly"]
                // after the monthly plan is chosen.
                data.putExtra("purchaseSelectionList", selectedProducts);
                PurchaseInfoActivity.this.setResult(RESULT_OK, data);
                finish();
            }
        });
        // Tied to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);

    }

    /**
     * Copies the stored price strings into the plan views, showing "n/a" for any price not yet
     * stored, then sets the trial text and the badge from the trial flag.
     */
    public void updatePrices() {

        oneTimePrice.setText(prefs.getString("priceFormattedSinglePayment", "n/a"));
        annualPrice.setText(prefs.getString("priceFormattedAnnual", "n/a"));
        monthlyPrice.setText(prefs.getString("priceFormattedMonthly", "n/a"));

        // Replaces the "#" placeholder in the view's current text with the stored per-month price.
        // For example, a text such as "# / month" with "4.99" stored becomes "4.99 / month".
        annualPerMonth.setText(annualPerMonth.getText().toString().replace("#", prefs.getString("priceAnnualPerMonth", "n/a")));

        // The flag defaults to true, so when nothing is stored the trial wording and the annual
        // badge are shown.
        boolean freeTrialAvailable = prefs.getBoolean("pricePhaseFreeAvailable", true);
        if (freeTrialAvailable == false) {
            // free trial not available
            freeTrialText.setText(getResources().getString(R.string.free_trial_unavailable));
            annualBadge.setVisibility(View.GONE);
        } else {
            // free trial available
            freeTrialText.setText(getResources().getString(R.string.free_trial_available));
            annualBadge.setVisibility(View.VISIBLE);
        }

        // The chosen trial string is a template whose "#" is replaced with the annual price. If
        // the result is exactly "n/a", or reads "free" ignoring case, the line is hidden. For
        // example, a template of only "#" with no stored annual price yields "n/a".
        freeTrialText.setText(freeTrialText.getText().toString().replace("#", prefs.getString("priceFormattedAnnual", "n/a")));
        if (freeTrialText.getText().toString().equals("n/a") || freeTrialText.getText().toString().equalsIgnoreCase("free"))
            freeTrialText.setVisibility(View.INVISIBLE);
    }

    /**
     * Names the three plan rows that selectPlan and deselectPlan switch on.
     */
    enum PurchasePlan {
        ONE_TIME,
        ANNUAL,
        MONTHLY
    }
}
