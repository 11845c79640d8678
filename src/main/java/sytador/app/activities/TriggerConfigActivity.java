package sytador.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import audio.AudioEngine;
import sytador.app.R;
import sytador.app.extra.javamail.AuthActivity;

/**
 * The trigger's settings: its threshold, the address that mail goes to, and the three options,
 * which MainActivity's boxes follow.
 */
public class TriggerConfigActivity extends Activity {
    SharedPreferences prefs;
    EditText thresholdEdit;
    EditText toEmailEdit;
    CheckBox recordTriggerCheck;
    CheckBox sendAudioCheck;
    CheckBox notifyCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger_config);
        prefs = getSharedPreferences("sytador", Context.MODE_PRIVATE);

        thresholdEdit = findViewById(R.id.configThreshold);
        toEmailEdit = findViewById(R.id.configToEmail);
        recordTriggerCheck = findViewById(R.id.configRecordTrigger);
        sendAudioCheck = findViewById(R.id.configSendAudio);
        notifyCheck = findViewById(R.id.configNotify);
        Button closeButton = findViewById(R.id.configClose);

        // The same default of 65 dB that RecorderControl uses when nothing is stored.
        thresholdEdit.setText(String.valueOf(prefs.getFloat("triggerThreshold", 65)));
        toEmailEdit.setText(prefs.getString("toEmail", ""));

        recordTriggerCheck.setOnClickListener(v -> {
            prefs.edit().putBoolean("triggerRecording", recordTriggerCheck.isChecked()).apply();
            // Send audio needs a recording, so it goes off with record on trigger, as on the main
            // screen.
            if (!recordTriggerCheck.isChecked()) {
                sendAudioCheck.setChecked(false);
                prefs.edit().putBoolean("sendAudio", false).apply();
            }
            sendAudioCheck.setEnabled(recordTriggerCheck.isChecked());
            // 1, 2 and 3 name the record, send-audio and notify boxes; AuthActivity sends -1.
            tellMainScreen(1);
        });
        sendAudioCheck.setOnClickListener(v -> {
            prefs.edit().putBoolean("sendAudio", sendAudioCheck.isChecked()).apply();
            tellMainScreen(2);
            // The sign-in opens only when the box was switched on and no account is stored.
            signInIfNeeded(sendAudioCheck.isChecked());
        });
        notifyCheck.setOnClickListener(v -> {
            prefs.edit().putBoolean("triggerNotification", notifyCheck.isChecked()).apply();
            tellMainScreen(3);
            signInIfNeeded(notifyCheck.isChecked());
        });
        closeButton.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        // Opened to finish the e-mail setup, the screen leads to the sign-in as its own boxes do.
        if (savedInstanceState == null) {
            // Skipped when the screen is recreated, so the sign-in is not opened again.
            signInIfNeeded(prefs.getBoolean("sendAudio", false) || prefs.getBoolean("triggerNotification", false));
        }
    }

    /** The boxes show the stored options whenever the screen comes back, as after a sign-in. */
    @Override
    protected void onResume() {
        super.onResume();
        recordTriggerCheck.setChecked(prefs.getBoolean("triggerRecording", false));
        sendAudioCheck.setChecked(prefs.getBoolean("sendAudio", false));
        sendAudioCheck.setEnabled(recordTriggerCheck.isChecked());
        notifyCheck.setChecked(prefs.getBoolean("triggerNotification", false));
    }

    /** Stores the threshold and the address whenever the screen is left. */
    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs.edit();
        try {
            // RecorderControl reads this float every block, so a new threshold applies as soon as
            // it is stored.
            editor.putFloat("triggerThreshold", Float.parseFloat(thresholdEdit.getText().toString().trim()));
        } catch (NumberFormatException e) {
            // Text that is not a number leaves the stored threshold as it was.
        }
        // One apply stores both values. The threshold is put only if it parsed.
        editor.putString("toEmail", toEmailEdit.getText().toString().trim()).apply();
    }

    private void tellMainScreen(int option) {
        AudioEngine.notifyListeners(AudioEngine.AudioEvent.CHANGE_TRIGGER_CHECKBOXES_FROM_TRIGGER_CONFIG, option, null);
    }

    /** An e-mail option switched on with no signed-in account opens the sign-in. */
    private void signInIfNeeded(boolean optionOn) {
        // userid is stored only after a login that the server accepted.
        if (optionOn && getSharedPreferences("authoris", Context.MODE_PRIVATE).getString("userid", null) == null) {
            startActivity(new Intent(this, AuthActivity.class));
        }
    }
}
