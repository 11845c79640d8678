/*
 * Exercises the trigger settings, the sign-in and the trigger e-mails against a GreenMail SMTP
 * server on a free local port, with the user sender@localhost and password secret. The account
 * lives in the "authoris" preferences, whose smtpHost and smtpPort entries point the app at that
 * server. The trigger options live in the "sytador" preferences, read through MainScreen.prefs.
 * The mail tests write the account directly, switch the power on, then raise Sound.inputPeak and
 * wait until GreenMail has received the message.
 */
package sytador.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import sytador.app.R;
import sytador.app.extra.javamail.AuthActivity;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    GreenMail mailServer;
    /**
     * The "authoris" preferences, holding the account and the server setting.
     */
    SharedPreferences account;
    /** The powered screen of a trigger test, closed after it. */
    MainScreen screen;

    @Before
    public void setUp() {
        MainScreen.resetStatics();
        // A dynamic port avoids depending on a fixed SMTP port; pointAtThisMachine reads the
        // chosen port back.
        mailServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mailServer.start();
        mailServer.setUser("sender@localhost", "sender@localhost", "secret");
        account = RuntimeEnvironment.getApplication().getSharedPreferences("authoris", Context.MODE_PRIVATE);
        pointAtThisMachine();
    }

    /** The mail server setting points at this machine. */
    private void pointAtThisMachine() {
        account.edit().putString("smtpHost", "127.0.0.1").putInt("smtpPort", mailServer.getSmtp().getPort()).commit();
    }

    @After
    public void tearDown() {
        // Only tests that go through switchedOnWith set this field; the others close their screen
        // with try-with-resources.
        if (screen != null) {
            screen.close();
        }
        mailServer.stop();
    }

    /**
     * Stores the credentials GreenMail knows, plus the recipient, without going through the
     * sign-in screen.
     */
    private void signedIn() {
        account.edit().putString("userid", "sender@localhost").putString("password", "secret").commit();
        MainScreen.prefs().edit().putString("toEmail", "listener@localhost").commit();
    }

    @Test
    public void triggerSettingsAreStoredAndTheirOptionsFollowedByTheMainScreen() {
        try (MainScreen screen = MainScreen.start()) {
            screen.activity.triggerConfigButton.performClick();
            ShadowActivity.IntentForResult opened = shadowOf(screen.activity).getNextStartedActivityForResult();
            // The settings screen is built from the intent the main screen started for a result,
            // so its result can be delivered back later with receiveResult.
            ActivityController<TriggerConfigActivity> controller = Robolectric.buildActivity(TriggerConfigActivity.class, opened.intent).setup();
            TriggerConfigActivity config = controller.get();
            assertEquals("65.0", ((EditText) config.findViewById(R.id.configThreshold)).getText().toString());
            ((EditText) config.findViewById(R.id.configThreshold)).setText("72.5");
            ((EditText) config.findViewById(R.id.configToEmail)).setText("listener@localhost");
            // Send-audio stays disabled until recording on trigger is on. Turning recording off
            // again clears send-audio, both in the preferences and on the main screen.
            assertFalse(config.findViewById(R.id.configSendAudio).isEnabled());

            config.findViewById(R.id.configRecordTrigger).performClick();
            assertTrue(MainScreen.prefs().getBoolean("triggerRecording", false));
            assertTrue(screen.activity.recordTriggerCheck.isChecked());
            assertTrue(config.findViewById(R.id.configSendAudio).isEnabled());
            config.findViewById(R.id.configSendAudio).performClick();
            assertTrue(screen.activity.sendAudioCheck.isChecked());
            config.findViewById(R.id.configNotify).performClick();
            assertTrue(MainScreen.prefs().getBoolean("triggerNotification", false));
            assertTrue(screen.activity.notifyCheck.isChecked());
            // Without an account, an e-mail option opens the sign-in.
            assertEquals(AuthActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());

            config.findViewById(R.id.configRecordTrigger).performClick();
            assertFalse(MainScreen.prefs().getBoolean("sendAudio", true));
            assertFalse(screen.activity.sendAudioCheck.isChecked());

            // Threshold and address are asserted only after pause, which is when the settings are
            // expected to be written. The threshold 72.5 then shows on the main screen rounded to
            // 73.
            config.findViewById(R.id.configClose).performClick();
            assertTrue(config.isFinishing());
            controller.pause();
            assertEquals(72.5f, MainScreen.prefs().getFloat("triggerThreshold", 0), 0.001f);
            assertEquals("listener@localhost", MainScreen.prefs().getString("toEmail", null));
            // Delivering the settings' result makes the main screen apply the options again.
            shadowOf(screen.activity).receiveResult(opened.intent, shadowOf(config).getResultCode(), null);
            // No account is signed in, so the main screen clears the e-mail options again.
            assertFalse(screen.activity.notifyCheck.isChecked());
            assertFalse(MainScreen.prefs().getBoolean("triggerNotification", true));
            assertEquals("(0 / 73 dB", screen.activity.decibelText.getText().toString());

            // A fresh settings screen reads back the stored threshold and address.
            TriggerConfigActivity again = Robolectric.setupActivity(TriggerConfigActivity.class);
            assertEquals("72.5", ((EditText) again.findViewById(R.id.configThreshold)).getText().toString());
            assertEquals("listener@localhost", ((EditText) again.findViewById(R.id.configToEmail)).getText().toString());

            // Notify with no account opens the settings to finish the setup, and they lead to the sign-in.
            MainActivity.networkAvailable = true;
            // With the network marked available, ticking notify on the main screen without an
            // account opens the settings for a result, and the settings start the sign-in.
            screen.activity.notifyCheck.performClick();
            ActivityController<TriggerConfigActivity> setup = Robolectric.buildActivity(TriggerConfigActivity.class,
                    shadowOf(screen.activity).getNextStartedActivityForResult().intent).setup();
            assertEquals(AuthActivity.class.getName(), shadowOf(setup.get()).getNextStartedActivity().getComponent().getClassName());
            // A cancelled sign-in clears the option, and the settings show that when they come back.
            setup.pause();
            signIn(Activity.RESULT_CANCELED, null, null);
            setup.resume();
            assertFalse(((CheckBox) setup.get().findViewById(R.id.configNotify)).isChecked());
        }
    }

    /** Opens the sign-in, answers its dialog and, on OK, signs in with the address and password. */
    private AuthActivity signIn(int dialogResult, String address, String password) {
        // The sign-in screen opens its dialog for a result at once, flagged with signIn true. The
        // dialog's answer is fed back with receiveResult.
        AuthActivity auth = Robolectric.setupActivity(AuthActivity.class);
        ShadowActivity.IntentForResult dialog = shadowOf(auth).getNextStartedActivityForResult();
        assertTrue(dialog.intent.getBooleanExtra("signIn", false));
        shadowOf(auth).receiveResult(dialog.intent, dialogResult, null);
        if (dialogResult == Activity.RESULT_OK) {
            ((EditText) auth.findViewById(R.id.authAddress)).setText(address);
            ((EditText) auth.findViewById(R.id.authPassword)).setText(password);
            // The server setting is written again just before the click, because an earlier call
            // of this method removed it.
            pointAtThisMachine();
            auth.findViewById(R.id.authSignIn).performClick();
            // The login has taken the server setting; what the sign-in stores comes after it.
            account.edit().remove("smtpHost").remove("smtpPort").commit();
            // The wait ends on either outcome: the button is enabled again after a refused login,
            // or the screen finishes after a good one.
            Sound.waitFor("the login", () -> auth.findViewById(R.id.authSignIn).isEnabled() || auth.isFinishing());
        }
        return auth;
    }

    /**
     * A wrong password keeps the screen open with the signInFailed toast, and a cancelled dialog
     * finishes it. Neither stores a userid; only the good login does.
     */
    @Test
    public void signingInStoresOnlyAnAccountThatLogsIn() {
        AuthActivity refused = signIn(Activity.RESULT_OK, "sender@localhost", "wrong");
        assertFalse(refused.isFinishing());
        assertEquals(refused.getString(R.string.signInFailed), ShadowToast.getTextOfLatestToast());
        assertNull(account.getString("userid", null));

        AuthActivity cancelled = signIn(Activity.RESULT_CANCELED, null, null);
        assertTrue(cancelled.isFinishing());
        assertNull(account.getString("userid", null));

        AuthActivity good = signIn(Activity.RESULT_OK, "sender@localhost", "secret");
        assertTrue(good.isFinishing());
        assertEquals("sender@localhost", account.getString("userid", null));
        // The account is stored alone: a later address at another domain gets its own server.
        assertFalse(account.contains("smtpHost") || account.contains("smtpPort"));
    }

    /** A signed-in account with the options on, and the power switched on. */
    private MainScreen switchedOnWith(boolean online, String... options) {
        signedIn();
        // Each named option is set true in one editor and committed before the screen is built, so
        // the launch reads them.
        SharedPreferences.Editor editor = MainScreen.prefs().edit();
        for (String option : options) {
            editor.putBoolean(option, true);
        }
        editor.commit();
        // Kept in the field so that tearDown switches it off and closes it.
        screen = Sound.amplifierScreen();
        // The network flag is set after the screen is built and before the power click, so the
        // trigger runs with the state the test chose.
        MainActivity.networkAvailable = online;
        screen.activity.powerCheck.performClick();
        return screen;
    }

    @Test
    public void aLoudSoundMailsANoticeAndTheMainScreenShowsItWasSent() throws Exception {
        // A peak of 10000 must produce a notice to the stored recipient whose text contains 77 dB,
        // followed by the main screen's sent icon.
        MainScreen screen = switchedOnWith(true, "triggerNotification");
        Sound.inputPeak.set(10000);
        Sound.waitFor("the notice", () -> mailServer.getReceivedMessages().length == 1);
        MimeMessage notice = mailServer.getReceivedMessages()[0];
        assertEquals("listener@localhost", notice.getAllRecipients()[0].toString());
        assertTrue(((String) notice.getContent()).contains("77 dB"));
        Sound.waitFor("the sent icon", () -> screen.activity.messageSentIcon.getVisibility() == View.VISIBLE);
    }

    @Test
    public void theTriggersRecordingIsMailedOnceItHasEnded() throws Exception {
        // The peak drops to 0 once recording has begun, ending the loud event. The mail's second
        // body part must carry the recording's file name and non-empty data.
        switchedOnWith(true, "triggerRecording", "sendAudio");
        Sound.inputPeak.set(10000);
        Sound.waitFor("the trigger's recording", () -> sytador.app.services.AudioService.recordingNow);
        Sound.inputPeak.set(0);
        Sound.waitFor("the mail", () -> mailServer.getReceivedMessages().length == 1);
        Multipart parts = (Multipart) mailServer.getReceivedMessages()[0].getContent();
        assertEquals(EngineTest.recordings()[0].getName(), parts.getBodyPart(1).getFileName());
        assertTrue(parts.getBodyPart(1).getSize() > 0);
    }

    @Test
    public void offlineNothingIsSentAndTheOfflineMessageShows() throws Exception {
        MainScreen screen = switchedOnWith(false, "triggerNotification");
        String offline = screen.activity.getString(R.string.offlineMessage);
        // Earlier toasts are cleared, so only a toast raised by this trigger can satisfy the wait.
        ShadowToast.reset();
        Sound.inputPeak.set(10000);
        Sound.waitFor("the offline message", () -> offline.equals(ShadowToast.getTextOfLatestToast()));
        // waitForIncomingEmail returns false when no message arrives within 500 ms.
        assertFalse(mailServer.waitForIncomingEmail(500, 1));
    }
}
