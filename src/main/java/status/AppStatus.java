package status;

/** What the engine last did, for the screens to tell the user. */
public final class AppStatus {
    /** The last recording message: which file a recording was saved as, or why it was not. */
    public static volatile String lastMessage;

    /**
     * The field is volatile, so screens read what the loop's thread last wrote.
     */
    private AppStatus() {
    }
}
