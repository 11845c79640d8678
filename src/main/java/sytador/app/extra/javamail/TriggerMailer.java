package sytador.app.extra.javamail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import audio.AudioEngine;
import sytador.app.R;
import sytador.app.activities.MainActivity;

/**
 * Sends the trigger's e-mails from the signed-in account: a notice when a loud sound is counted
 * and notify is on, the trigger's recording when send audio is on. Sending runs off the main
 * thread.
 */
public final class TriggerMailer {
    /** The SMTP submission port, used when no port is set. */
    static final int DEFAULT_PORT = 587;
    /**
     * One thread, so mails go out one at a time and in the order they were asked for. A slow
     * server holds back every later mail.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Only static methods; there are no instances.
     */
    private TriggerMailer() {
    }

    /** Mails the time and level of a trigger, when notify is on. */
    public static void sendNotice(Context context, int decibels) {
        // The setting defaults to false, so no notice is sent until notify has been stored as on.
        if (context.getSharedPreferences("sytador", Context.MODE_PRIVATE).getBoolean("triggerNotification", false)) {
            send(context, context.getString(R.string.triggerMailText, decibels,
                    DateFormat.getDateTimeInstance().format(new Date())), null);
        }
    }

    /** Mails a trigger's recording once it has ended, when send audio is on. */
    public static void sendRecording(Context context, File recording) {
        // Defaults to false like notify. The file name becomes the mail's text.
        if (context.getSharedPreferences("sytador", Context.MODE_PRIVATE).getBoolean("sendAudio", false)) {
            send(context, recording.getName(), recording);
        }
    }

    private static void send(Context context, final String text, final File attachment) {
        // When offline the mail is dropped with a toast; it is neither queued nor retried.
        if (!MainActivity.networkAvailable) {
            AudioEngine.notifyListeners(AudioEngine.AudioEvent.TOAST_OFFLINE, 0, null);
            return;
        }
        // Settings are read on the calling thread, before the hand-off. A missing account or an
        // empty recipient drops the mail without a message.
        final SharedPreferences account = context.getSharedPreferences("authoris", Context.MODE_PRIVATE);
        final String user = account.getString("userid", null);
        final String to = context.getSharedPreferences("sytador", Context.MODE_PRIVATE).getString("toEmail", "");
        if (user == null || to.isEmpty()) {
            return;
        }
        final String subject = context.getString(R.string.triggerMailSubject);
        sender.execute(() -> {
            try {
                Session session = session(account, user);
                MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(user));
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
                message.setSubject(subject);
                // Without an attachment the mail is plain text. With one, it is a multipart with
                // the text first and the audio second.
                if (attachment == null) {
                    message.setText(text);
                } else {
                    MimeBodyPart body = new MimeBodyPart();
                    body.setText(text);
                    MimeBodyPart audio = new MimeBodyPart();
                    // The file is read when the message is written out at send time, so it must
                    // still exist then. A missing file ends up in the IOException catch.
                    audio.attachFile(attachment);
                    Multipart parts = new MimeMultipart();
                    parts.addBodyPart(body);
                    parts.addBodyPart(audio);
                    message.setContent(parts);
                }
                // The password is read only now, at send time. A missing one sends an empty
                // password, and the server's refusal is caught below.
                Transport.send(message, user, account.getString("password", ""));
                // Listeners hear only of success. A failure is printed and nothing else.
                AudioEngine.notifyListeners(AudioEngine.AudioEvent.MESSAGE_SENT, 1, null);
            } catch (MessagingException | IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A session for the account's SMTP server, with login and STARTTLS where offered. The server is
     * the setting in smtpHost and smtpPort, when one is given, or the address's default.
     */
    static Session session(SharedPreferences account, String address) {
        Properties properties = new Properties();
        // With no smtpHost stored, the host is "smtp." plus everything after the first '@'. An
        // address without '@' makes indexOf return -1, so the whole address follows "smtp.".
        properties.put("mail.smtp.host", account.getString("smtpHost", defaultHost(address)));
        // JavaMail reads these settings as strings, so the int port is converted. smtpPort must be
        // stored as an int, or getInt throws.
        properties.put("mail.smtp.port", String.valueOf(account.getInt("smtpPort", DEFAULT_PORT)));
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.starttls.enable", "true");
        // 10000 ms limits for connecting and for each read, so a stalled server frees the single
        // sender thread instead of holding it for good.
        properties.put("mail.smtp.connectiontimeout", "10000");
        properties.put("mail.smtp.timeout", "10000");
        return Session.getInstance(properties);
    }

    /** The provider's SMTP server for an address: smtp. and the address's domain. */
    static String defaultHost(String address) {
        return "smtp." + address.substring(address.indexOf('@') + 1);
    }
}
