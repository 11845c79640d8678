/*
 * Shows an overlay menu of checkboxes that mostly act as buttons. Each checkbox that changes a
 * setting first writes it to shared preferences, then finishes and returns a "menuSelection" extra
 * so the caller can react. The purchase entry opens PurchaseInfoActivity for a result and forwards
 * its selection to the caller under "purchase". The equalizer entry only expands or shrinks a
 * panel inside the menu and returns nothing. Closing without a choice sets no result, so the
 * caller receives it as cancelled.
 */
package sytador.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import sytador.app.R;

import java.util.ArrayList;

public class MenuActivity extends Activity {
    /**
     * Request code for PurchaseInfoActivity; onActivityResult matches it through case 1.
     */
    final int requestCode = 1;
    CheckBox purchaseCheckBox, soundFlashingCheckBox, equalizerCheckBox, recordTabCheckBox, boosterSliderCheckBox, directoryCheckBox, exitCheckBox;
    LinearLayout dismissLayout, purchasePanel, equalizerPanel;
    /**
     * Posts the delayed hide of the equalizer panel; its queue is cleared whenever the panel is
     * reopened.
     */
    Handler handler;
    SharedPreferences preferences;

    /**
     * Returns RESULT_OK with the chosen key copied into "menuSelection" and closes with no exit
     * animation. A key not listed here still returns RESULT_OK, just without the extra.
     */
    private void finishWithSelection(String menuSelection) {
        Intent returnIntent = new Intent();

        switch (menuSelection) {
            case "toggle_record_tab" -> {
                returnIntent.putExtra("menuSelection", "toggle_record_tab");
            }
            case "toggle_booster_slider" -> {
                returnIntent.putExtra("menuSelection", "toggle_booster_slider");
            }
            case "sound_flashing" -> {
                returnIntent.putExtra("menuSelection", "sound_flashing");
            }
            case "choose_directory" -> {
                returnIntent.putExtra("menuSelection", "choose_directory");
            }
            case "exit_app" -> {
                returnIntent.putExtra("menuSelection", "exit_app");
            }
            default -> {

            }
        }

        setResult(Activity.RESULT_OK, returnIntent);
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the purchase screen's result is handled. On RESULT_OK its purchase selection and
        // list are passed on with menuSelection set to "purchase". Otherwise the menu closes
        // without setting a result, which the caller receives as cancelled.
        switch (requestCode) {
            case 1 : {
                if (resultCode == RESULT_OK) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("menuSelection", "purchase");

                    String purchaseSelection = data.getStringExtra("purchaseSelection");
                    ArrayList<String> purchaseSelectionList = data.getStringArrayListExtra("purchaseSelectionList");

                    returnIntent.putExtra("purchaseSelection", purchaseSelection);
                    returnIntent.putExtra("purchaseSelectionList", purchaseSelectionList);

                    setResult(Activity.RESULT_OK, returnIntent);
                    this.finish();
                    this.overridePendingTransition(0, 0);
                }
                this.finish();
                this.overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Enter animation for the menu; every exit passes 0, 0 to skip the closing animation.
        this.overridePendingTransition(R.anim.menu_transition, R.anim.menu_transition);

        preferences = getSharedPreferences("sytador", Context.MODE_PRIVATE);
        handler = new Handler();

        dismissLayout = findViewById(R.id.dismissLayout);
        purchasePanel = findViewById(R.id.purchaseLayout);
        equalizerPanel = findViewById(R.id.menuEqualizerPanel);
        purchaseCheckBox = findViewById(R.id.purchaseCheckBox);
        soundFlashingCheckBox = findViewById(R.id.soundFlashingCheckBox);
        equalizerCheckBox = findViewById(R.id.equalizerCheckBox);
        recordTabCheckBox = findViewById(R.id.recordTabCheckBox);
        boosterSliderCheckBox = findViewById(R.id.boosterSliderCheckBox);
        directoryCheckBox = findViewById(R.id.directoryCheckBox);
        // Hidden, so a tap can never reach the choose_directory listener below.
        directoryCheckBox.setVisibility(View.GONE);
        exitCheckBox = findViewById(R.id.exitCheckBox);

        equalizerPanel.setVisibility(View.GONE);

        equalizerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (equalizerCheckBox.isChecked()) {
                    // A hide still waiting from an untick within the last 500 ms must not run.
                    handler.removeCallbacksAndMessages(null);
                    equalizerPanel.setVisibility(View.VISIBLE);

                    // The panel starts at zero scale so the animation grows it to full size over
                    // 500 ms.
                    equalizerPanel.setScaleX(0f);
                    equalizerPanel.setScaleY(0f);

                    equalizerPanel.animate().scaleX(1f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
                    equalizerPanel.animate().scaleY(1f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
                } else {
                    equalizerPanel.setScaleX(1f);
                    equalizerPanel.setScaleY(1f);

                    equalizerPanel.animate().scaleX(0f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
                    equalizerPanel.animate().scaleY(0f).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500);
                    // Waits for the 500 ms shrink to finish before removing the panel from the
                    // layout.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            equalizerPanel.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            }
        });

        // Because && binds tighter than ||, the purchase entry is hidden when a subscription is
        // active or when all three purchases are owned. For example, with no subscription and a
        // and r bought but not t, it stays shown.
        if (preferences.getBoolean("subscription_active", false) || preferences.getBoolean("purchased_a", false)
        && preferences.getBoolean("purchased_r", false) && preferences.getBoolean("purchased_t", false)) {
            purchaseCheckBox.setVisibility(View.GONE);
        }

        purchaseCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a button: it opens the purchase screen for a result and is unticked
                // again straight away, so the next tap works the same.
                if (purchaseCheckBox.isChecked()) {
                    Intent intent = new Intent(MenuActivity.this, PurchaseInfoActivity.class);
                    startActivityForResult(intent, requestCode);
                    purchasePanel.setVisibility(View.GONE);
                    purchaseCheckBox.setChecked(false);
                }
            }
        });

        // Each settings checkbox starts from the stored value, reading the same key and default it
        // writes. On a tap it stores its new checked state before returning its selection.
        soundFlashingCheckBox.setChecked(preferences.getBoolean("soundFlashing", false));
        soundFlashingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundFlashingCheckBox.isChecked()) {
                    preferences.edit().putBoolean("soundFlashing", true).apply();
                } else {
                    preferences.edit().putBoolean("soundFlashing", false).apply();
                }
                finishWithSelection("sound_flashing");
            }
        });

        recordTabCheckBox.setChecked(preferences.getBoolean("showRecordTab", true));
        recordTabCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordTabCheckBox.isChecked()) {
                    preferences.edit().putBoolean("showRecordTab", true).apply();
                } else {
                    preferences.edit().putBoolean("showRecordTab", false).apply();
                }
                finishWithSelection("toggle_record_tab");
            }
        });

        boosterSliderCheckBox.setChecked(preferences.getBoolean("showBoosterSlider", true));
        boosterSliderCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (boosterSliderCheckBox.isChecked()) {
                    preferences.edit().putBoolean("showBoosterSlider", true).apply();
                } else {
                    preferences.edit().putBoolean("showBoosterSlider", false).apply();
                }
                finishWithSelection("toggle_booster_slider");
            }
        });

        directoryCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection("choose_directory");
            }
        });

        exitCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only ticking exits; unticking leaves the menu open.
                if (exitCheckBox.isChecked()) {
                    finishWithSelection("exit_app");
                }
            }
        });

        // Tapping this layout closes the menu without setting a result.
        dismissLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuActivity.this.finish();
                MenuActivity.this.overridePendingTransition(0, 0);
            }
        });
    }
}
