package resources;

import sytador.app.R;

/** The app's R.string resources under the names that the code uses. */
public final class StringIds {
    public static final int appName = R.string.appName;
    public static final int buttonAdUnitId = R.string.buttonAdUnitId;
    public static final int delete = R.string.delete;
    public static final int directoryExternal = R.string.directoryExternal;
    public static final int directoryInternal = R.string.directoryInternal;
    public static final int directoryMessage = R.string.directoryMessage;
    public static final int disclaimerAccept = R.string.disclaimerAccept;
    public static final int disclaimerConsentTitle = R.string.disclaimerConsentTitle;
    public static final int disclaimerFinalTitle = R.string.disclaimerFinalTitle;
    public static final int disclaimerMessage = R.string.disclaimerMessage;
    public static final int disclaimerTitle = R.string.disclaimerTitle;
    public static final int free_trial_available = R.string.free_trial_available;
    public static final int free_trial_unavailable = R.string.free_trial_unavailable;
    public static final int gratitudeMessage = R.string.gratitudeMessage;
    public static final int gratitudeTitle = R.string.gratitudeTitle;
    public static final int licenseDialogMessage = R.string.licenseDialogMessage;
    public static final int messageSent = R.string.messageSent;
    public static final int noHeadphones = R.string.noHeadphones;
    public static final int notificationChannelDescription = R.string.notificationChannelDescription;
    public static final int notificationChannelName = R.string.notificationChannelName;
    public static final int offlineMessage = R.string.offlineMessage;
    public static final int play = R.string.play;
    public static final int purchaseAccept = R.string.purchaseAccept;
    public static final int purchaseDecline = R.string.purchaseDecline;
    public static final int purchaseMessage = R.string.purchaseMessage;
    public static final int purchaseTitle = R.string.purchaseTitle;
    public static final int purchase_status = R.string.purchase_status;
    public static final int ratingAccept = R.string.ratingAccept;
    public static final int ratingDecline = R.string.ratingDecline;
    public static final int ratingFinalTitle = R.string.ratingFinalTitle;
    public static final int ratingMessage = R.string.ratingMessage;
    public static final int ratingTitle = R.string.ratingTitle;
    public static final int recordAdUnitId = R.string.recordAdUnitId;
    public static final int recordPermissionRationale = R.string.recordPermissionRationale;
    public static final int signInMessage = R.string.signInMessage;
    public static final int signInSendAudioTitle = R.string.signInSendAudioTitle;
    public static final int signInTitle = R.string.signInTitle;
    public static final int stop = R.string.stop;
    public static final int trial_button_label = R.string.trial_button_label;
    public static final int triggerAdUnitId = R.string.triggerAdUnitId;
    public static final int notificationText = R.string.notificationText;
    public static final int signInFailed = R.string.signInFailed;
    public static final int triggerMailSubject = R.string.triggerMailSubject;
    public static final int triggerMailText = R.string.triggerMailText;

    private StringIds() {
    }
}
