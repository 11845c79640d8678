/*
 * Exercises the recordings screen under Robolectric: the list, playback with its seek bar and
 * equalizer, renaming, deleting and the dialog that picks the storage folder. Each test first
 * makes clips through clip, which creates an empty file and registers its length with the shadow
 * media player and the shadow metadata retriever. It then opens the screen through open and
 * reaches rows through list and row by adapter position. Time passes only when idleFor or an idle
 * call advances the main looper, so every delayed change on screen is asserted after such a call.
 * Two shadows stand in for the host's retriever and equalizer, each only in the test that names it
 * in @Config.
 */
package app.audiofiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Optional;

import sytador.app.R;
import storage.StorageLocations;
import sytador.app.activities.DialogActivity;
import sytador.app.activities.FilesActivity;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * The application and the recordings folder are looked up again before each test.
     */
    Context context;
    File folder;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Read before any test changes the storage choice;
        // theDirectoryDialogChoosesWhereRecordingsGo compares the new folder against this one.
        folder = StorageLocations.getRecordingsFolder(context);
    }

    /** A recording that the player and the metadata retriever know, as a device knows a real clip. */
    private File clip(String name, int millis, long modified) throws IOException {
        // The folder may not exist yet, and a file cannot be created in a missing folder.
        folder.mkdirs();
        File file = new File(folder, name);
        // Asserted so that a name used twice in one test fails here, not later in a confusing way.
        assertTrue(file.createNewFile());
        // The list's order comes from this time: a larger value sorts nearer the top.
        file.setLastModified(modified);
        // The player's source is keyed by a file Uri, the retriever's by the bare absolute path
        // parsed as a Uri; each shadow finds the length only under the key it was given. The
        // MediaInfo's second value, 0, is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(millis, 0));
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.parse(file.getAbsolutePath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        return file;
    }

    /**
     * Advances the main looper's virtual clock and runs every task that falls due in that span;
     * SystemClock.uptimeMillis moves with it.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the recordings screen and waits for its panel, which is inflated off the main thread. */
    private FilesActivity open() throws InterruptedException {
        FilesActivity screen = Robolectric.setupActivity(FilesActivity.class);
        // Polls up to 500 times at 10 ms, about 5 s of real time, because the panel is built off
        // the main thread and shows up only once the main looper runs. If it never appears, list
        // returns null and the caller fails.
        for (int i = 0; i < 500 && screen.findViewById(R.id.filesList) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Lets the work posted while the panel was added run, so rows are bound before the caller
        // looks at them.
        idleFor(100);
        return screen;
    }

    private static RecyclerView list(FilesActivity screen) {
        return screen.findViewById(R.id.filesList);
    }

    private static RecordingAdapter.ViewHolder row(FilesActivity screen, int position) {
        // Null for a position that has not been laid out.
        return (RecordingAdapter.ViewHolder) list(screen).findViewHolderForAdapterPosition(position);
    }

    /** The host's metadata retriever, counting the ones made and not yet released. */
    @Implements(MediaMetadataRetriever.class)
    public static class CountingRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Constructions minus releases; static because the shadows are made by Robolectric, not by
         * the test.
         */
        static int held;

        @Implementation
        protected void __constructor__() {
            held++;
        }

        @Implementation
        protected void release() {
            held--;
        }
    }

    @Test
    @Config(shadows = CountingRetriever.class)
    public void theScreenListsRecordingsNewestFirstWithTheirLengthAndCloseReleasesThePlayer() throws Exception {
        clip("older.aac", 65000, 1000000);
        clip("newer.aac", 1001, 2000000);
        // Reset after the clips are made and before the screen opens, so only the screen's own
        // retrievers are counted.
        CountingRetriever.held = 0;
        FilesActivity screen = open();
        assertEquals(2, list(screen).getAdapter().getItemCount());
        // newer.aac has the larger modification time, 2000000 against 1000000, so it is first.
        assertEquals("newer.aac", row(screen, 0).nameView.getText().toString());
        // 1001 ms shows as 00:02, so a part second counts as a whole one; 65000 ms shows as 01:05.
        assertEquals("00:02", row(screen, 0).timeView.getText().toString());
        assertEquals("01:05", row(screen, 1).timeView.getText().toString());
        // Each row's length is read with a retriever of its own, which is let go again.
        assertEquals(0, CountingRetriever.held);

        screen.findViewById(R.id.closeButton).performClick();
        assertTrue(screen.isFinishing());
        // The adapter's static flag records that the player was stopped when the screen closed.
        assertTrue(RecordingAdapter.stopped);
    }

    @Test
    public void aMissingFolderIsMadeAndGivesAnEmptyList() throws Exception {
        // Holds only because the folder does not exist when a test starts.
        assertFalse(folder.exists());
        FilesActivity screen = open();
        assertTrue(folder.isDirectory());
        assertEquals(0, list(screen).getAdapter().getItemCount());
    }

    /** The host's equalizer, with the level range of a device, -15..+15 dB, where the host gives 0..0. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // ByteBuffer equality compares the remaining bytes, so the request for the level range
            // is matched by its content.
            if (parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(Equalizer.PARAM_LEVEL_RANGE)))) {
                // The range comes back as two shorts in millibels, lower bound first.
                return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                        AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
            }
            // Every other parameter gets the host's default.
            return super.getDefaultParameter(parameter);
        }
    }

    @Test
    @Config(shadows = DeviceEqualizer.class)
    public void playRunsOneClipAtATimeWithCountdownSeekBarAndEqualizer() throws Exception {
        // a.aac is newer, so it is row 0 with 5000 ms, and b.aac is row 1 with 3000 ms.
        clip("a.aac", 5000, 2000000);
        clip("b.aac", 3000, 1000000);
        FilesActivity screen = open();
        RecordingAdapter adapter = (RecordingAdapter) list(screen).getAdapter();
        row(screen, 0).playButton.performClick();
        assertTrue(adapter.player.isPlaying());
        assertEquals("Stop", row(screen, 0).playButton.getText().toString());
        assertEquals(View.VISIBLE, row(screen, 0).seekBar.getVisibility());
        idleFor(1000);
        // After 1 s of the 5 s clip the row counts down and shows the 4 s that are left.
        assertEquals("00:04", row(screen, 0).timeView.getText().toString());

        // Moving the bar on by 40 % seeks 2 s on in the 5 s clip, which plays on while the bar's
        // animation moves the clock.
        int progress = row(screen, 0).seekBar.getProgress();
        long seekedAt = SystemClock.uptimeMillis();
        // Makes one key press move the bar by 40 steps.
        row(screen, 0).seekBar.setKeyProgressIncrement(40);
        row(screen, 0).seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idle();
        // Each bar step is 50 ms here: at progress 20 the expected position is (20 + 40) × 50 =
        // 3000 ms plus the uptime since the key press, within 60 ms.
        assertEquals((progress + 40) * 50 + SystemClock.uptimeMillis() - seekedAt, adapter.player.getCurrentPosition(), 60);

        // The files equalizer: a band's level is stored and applied, a tap on its label resets it.
        screen.findViewById(R.id.equalizerToggle).performClick();
        android.widget.SeekBar band = screen.findViewById(R.id.bandSeekBar1);
        band.setProgress(80);
        // The panel was inflated off the main thread, so its bars report changes through the looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The band labelled 1 is stored under the zero-based key eq_files_0.
        assertEquals(80, adapter.prefs.getInt("eq_files_0", 0));
        // 80 % of the device's range, -15..+15 dB.
        assertEquals(900, adapter.equalizer.getBandLevel((short) 0));
        assertTrue(adapter.equalizer.getEnabled());
        screen.findViewById(R.id.bandLabel1).performClick();
        assertEquals(50, band.getProgress());
        // With the only moved band back at 50, which maps to 0 millibels, the equalizer is
        // switched off.
        assertFalse(adapter.equalizer.getEnabled());
        // With no band count stored, the five bands shown by default are the ones looked at.
        adapter.prefs.edit().remove("eqNumberOfBands").commit();
        band.setProgress(70);
        shadowOf(Looper.getMainLooper()).idle();
        // A band moved off centre switches the equalizer on again.
        assertTrue(adapter.equalizer.getEnabled());

        row(screen, 1).playButton.performClick();
        // Lets the posted label changes run.
        idleFor(10);
        assertEquals("Play", row(screen, 0).playButton.getText().toString());
        assertEquals("Stop", row(screen, 1).playButton.getText().toString());
        // b.aac lasts 3000 ms, so after this it has played to its end.
        idleFor(3000);
        assertFalse(adapter.player.isPlaying());
        assertEquals("Play", row(screen, 1).playButton.getText().toString());
        assertEquals(View.GONE, row(screen, 1).seekBar.getVisibility());
    }

    @Test
    public void renamingReplacesUnsafeCharactersAndNeverOverwrites() throws Exception {
        clip("take.aac", 1000, 2000000);
        File other = clip("other.aac", 1000, 1000000);
        FilesActivity screen = open();
        RecordingAdapter adapter = (RecordingAdapter) list(screen).getAdapter();
        RecordingAdapter.ViewHolder holder = row(screen, 0);
        // Opens the edit row with the name minus its extension.
        holder.selectBox.performClick();
        assertEquals(View.VISIBLE, holder.editRow.getVisibility());
        assertEquals("take", holder.nameEdit.getText().toString());

        // An edit survives the row being recycled.
        holder.nameEdit.setText("my take!");
        // Detaching and binding the same holder again stands in for the row being recycled.
        adapter.onViewDetachedFromWindow(holder);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("my take!", holder.nameEdit.getText().toString());
        holder.okButton.performClick();
        // The space and the '!' each become '_', and the extension is kept.
        assertTrue(new File(folder, "my_take_.aac").exists());
        assertFalse(new File(folder, "take.aac").exists());

        idleFor(100);
        // The holder is looked up again after the list refreshes, since the row may be bound to
        // another one.
        holder = row(screen, 0);
        holder.selectBox.performClick();
        holder.nameEdit.setText("other");
        // other.aac already exists, so this rename leaves both files as they were.
        holder.okButton.performClick();
        assertTrue(new File(folder, "my_take_.aac").exists());
        assertTrue(other.exists());

        idleFor(100);
        holder = row(screen, 0);
        holder.selectBox.performClick();
        holder.nameEdit.setText("changed");
        // Cancel drops the typed name and closes the edit row.
        holder.cancelButton.performClick();
        assertTrue(new File(folder, "my_take_.aac").exists());
        assertEquals(View.GONE, holder.editRow.getVisibility());
    }

    @Test
    public void deletingAsksFirstDisarmsAfterASecondAndThenDeletes() throws Exception {
        File take = clip("take.aac", 1000, 1000000);
        FilesActivity screen = open();
        RecordingAdapter.ViewHolder holder = row(screen, 0);
        holder.deleteButton.performClick();
        // The first press arms the button, which then reads the system's yes string.
        assertEquals(context.getString(android.R.string.yes), holder.deleteButton.getText().toString());
        idleFor(1000);
        // The armed state lapses after a second, and the file is kept.
        assertEquals("Delete", holder.deleteButton.getText().toString());
        assertTrue(take.exists());

        holder.deleteButton.performClick();
        // Arming and confirming in a row deletes the file and removes its row.
        holder.deleteButton.performClick();
        assertFalse(take.exists());
        assertEquals(0, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void theDirectoryDialogChoosesWhereRecordingsGo() {
        // The directory extra selects the storage dialog.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra("directory", true)).setup().get();
        android.widget.CheckBox internal = dialog.findViewById(R.id.primaryCheckBox);
        android.widget.CheckBox external = dialog.findViewById(R.id.secondaryCheckBox);
        // The internal folder is the choice before anything is picked.
        assertTrue(internal.isChecked());
        assertFalse(external.isChecked());
        assertEquals(storage.StorageInfo.describe(context).toString(), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
        // Checking one box unchecks the other.
        external.performClick();
        assertFalse(internal.isChecked());
        // A second click on the chosen box leaves it checked, so one of the two is always chosen.
        external.performClick();
        assertTrue(external.isChecked());
        dialog.findViewById(R.id.confirmButton).performClick();
        assertTrue(dialog.isFinishing());

        File chosen = StorageLocations.getRecordingsFolder(context);
        assertNotEquals(folder, chosen);
        // The new folder lies under the external storage directory.
        assertTrue(chosen.getPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
        // Listing makes the chosen folder when it is missing.
        FilesActivity.listFilesNewestFirst(context);
        assertTrue(chosen.isDirectory());
    }
}
