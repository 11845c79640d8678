package sytador.app.extra.javamail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import audio.AudioEngine;
import sytador.app.R;
import sytador.app.activities.DialogActivity;

/**
 * Signs in the mail account that sends: the sign-in dialog first, then a form whose address and
 * password are checked by logging in to the mail server. Only a good login is stored, in the
 * prefs "authoris".
 */
public class AuthActivity extends Activity {
    final int signInDialogRequest = 1;
    SharedPreferences authPrefs;
    EditText addressEdit;
    EditText passwordEdit;
    Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authPrefs = getSharedPreferences("authoris", Context.MODE_PRIVATE);
        // Opened only on first creation, so a recreated screen does not stack a second dialog.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, DialogActivity.class);
            intent.putExtra("signIn", true);
            intent.putExtra("sendAudio", getSharedPreferences("sytador", Context.MODE_PRIVATE).getBoolean("sendAudio", false));
            startActivityForResult(intent, signInDialogRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != signInDialogRequest) {
            return;
        }
        // Any answer but OK, back included, ends the screen.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        // The form is shown only after the dialog answered OK.
        setContentView(R.layout.activity_auth);
        addressEdit = findViewById(R.id.authAddress);
        passwordEdit = findViewById(R.id.authPassword);
        signInButton = findViewById(R.id.authSignIn);
        Button cancelButton = findViewById(R.id.authCancel);
        cancelButton.setOnClickListener(v -> finish());
        signInButton.setOnClickListener(v -> signIn(addressEdit.getText().toString().trim(), passwordEdit.getText().toString()));
    }

    /**
     * Logs in off the main thread; success stores the account alone and ends the screen. The
     * server is the setting, when one is given, or the address's default.
     */
    void signIn(final String address, final String password) {
        final Session session = TriggerMailer.session(authPrefs, address);
        // Disabled until the login answers, so only one attempt runs at a time.
        signInButton.setEnabled(false);
        // The login goes over the network, which Android does not allow on the main thread.
        new Thread(() -> {
            boolean good;
            try {
                Transport transport = session.getTransport("smtp");
                transport.connect(address, password);
                transport.close();
                good = true;
            } catch (MessagingException | RuntimeException e) {
                good = false;
            }
            final boolean loggedIn = good;
            // Prefs and views are touched only on the main thread.
            runOnUiThread(() -> {
                if (loggedIn) {
                    // Stored only after the server accepted the pair. The address becomes userid,
                    // which TriggerConfigActivity checks.
                    authPrefs.edit().putString("userid", address).putString("password", password).apply();
                    finish();
                } else {
                    signInButton.setEnabled(true);
                    Toast.makeText(this, getString(R.string.signInFailed), Toast.LENGTH_LONG).show();
                }
            });
        }, "sign-in").start();
    }

    /** However it ends, MainActivity checks its e-mail options against the account again. */
    @Override
    public void finish() {
        super.finish();
        // Sent on every finish, with -1 as its number, including a cancel or a declined dialog.
        AudioEngine.notifyListeners(AudioEngine.AudioEvent.CHANGE_TRIGGER_CHECKBOXES_FROM_TRIGGER_CONFIG, -1, null);
    }
}
