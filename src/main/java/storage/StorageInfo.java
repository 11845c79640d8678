/*
 * Builds a three-line text with the recordings folder's path and the free space, in MB with one
 * decimal place, of the app's files folder and of shared external storage.
 */
package storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

/** Describes where recordings go and how much room each storage has left. */
public final class StorageInfo {
    private StorageInfo() {
    }

    public static CharSequence describe(Context context) {
        return String.format(Locale.getDefault(), "Recordings go to %s%nInternal: %s free%nExternal: %s free",
                StorageLocations.getRecordingsFolder(context).getAbsolutePath(),
                freeSpace(context.getFilesDir()),
                freeSpace(Environment.getExternalStorageDirectory()));
    }

    private static String freeSpace(File path) {
        try {
            long bytes = new StatFs(path.getAbsolutePath()).getAvailableBytes();
            return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024f * 1024f));
        } catch (IllegalArgumentException e) {
            return "n/a";
        }
    }
}
