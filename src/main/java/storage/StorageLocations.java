package storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Where recordings are kept. */
public final class StorageLocations {
    /** The folder's name inside the chosen storage. */
    static final String RECORDINGS = "Recordings";

    private StorageLocations() {
    }

    /**
     * The app's own storage while "internalStorage" is true, its default; shared external
     * storage otherwise.
     */
    public static File getRecordingsFolder(Context context) {
        boolean internal = context.getSharedPreferences("sytador", Context.MODE_PRIVATE)
                .getBoolean("internalStorage", true);
        File root = internal ? context.getFilesDir() : Environment.getExternalStorageDirectory();
        // This only names the folder; RecorderControl.startRecording makes it when it is missing.
        // Changing internalStorage moves later recordings only.
        return new File(root, RECORDINGS);
    }
}
