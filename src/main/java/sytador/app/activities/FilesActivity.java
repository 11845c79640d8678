/*
 * Shows saved recordings newest first and offers an equalizer panel whose slider positions are
 * stored in shared preferences and passed to the list's RecordingAdapter. onCreate shows a
 * placeholder and inflates the real panel asynchronously. The band arrays, the list and its
 * adapter exist only after that inflate callback has run, so the methods that use them depend on
 * it. Storage permissions are then checked in turn: read first, then write. Files are loaded once
 * neither is missing, or at once when MainActivity.storageAllowed is false, and refusing either
 * request closes the screen. The equalizer counts as enabled only while its panel is visible and
 * at least one shown band is away from the neutral position 50.
 */
package sytador.app.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.recyclerview.widget.RecyclerView;

import sytador.app.R;

import app.audiofiles.RecordingAdapter;

import storage.StorageLocations;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FilesActivity extends Activity {
    /**
     * Assigned only inside the inflate callback; every method that casts its adapter to
     * RecordingAdapter relies on that callback having run.
     */
    RecyclerView filesList;
    Button closeButton;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to tell the read
     * request apart from the write request.
     */
    int readPermissionRequestCode = 1888;
    int writePermissionRequestCode = 1889;

    /**
     * Parallel arrays of ten entries each: index i holds the slider, the row and the label of band
     * i. They are created in the inflate callback.
     */
    SeekBar[] bandSeekBars;
    LinearLayout[] bandContainers;
    TextView[] bandLabels;

    /**
     * Default centre values for the first five bands. setupBands reads entry min(4, i), so bands
     * six to ten fall back to the fifth value when no centre value is stored for them.
     */
    int[] bandFrequencies;
    LinearLayout eqPanel;
    ImageView eqToggle;

    ConstraintLayout containerLayout;
    ImageView placeholderImage;
    SharedPreferences preferences;

    /**
     * Returns the recordings folder's entries sorted by modification time, newest first, creating
     * the folder when it is absent. It returns null if the folder cannot be created or listed, and
     * an empty array for an empty folder. Being static, it needs only a Context.
     */
    public static File[] listFilesNewestFirst(Context context) {
        File folder = StorageLocations.getRecordingsFolder(context);

        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                // Error while creating a new empty folder
                return null;
            }
        }

        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }

        // Sort the files by last modified date, newest first
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                // The arguments are swapped to sort in descending order: with a modified at 100
                // and b at 200, the result is positive and b goes first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });

        return files;
    }

    /**
     * Tells the adapter whether the equalizer should act. The result is true only when the panel
     * is visible and at least one shown band's slider is not at 50, so a visible panel with every
     * band at 50 counts as off. It runs after every slider change or reset.
     */
    public void refreshEqualizerState() {
        boolean equalizerEnabled = eqPanel.getVisibility() == View.VISIBLE;
        if (equalizerEnabled) {
            equalizerEnabled = false;
            // The loop runs over the bands that setupBands shows, five when no count is stored.
            for (int i = 0; i < preferences.getInt("eqNumberOfBands", 5); i++) {
                if (bandSeekBars[i].getProgress() != 50) {
                    equalizerEnabled = true;
                }
            }
        }
        if (equalizerEnabled) {
            ((RecordingAdapter) filesList.getAdapter()).setEqualizerEnabled(true);
        } else {
            ((RecordingAdapter) filesList.getAdapter()).setEqualizerEnabled(false);
        }
    }

    /**
     * Second step of the permission chain. When storage is allowed but write access is missing, it
     * requests write access and onRequestPermissionsResult carries on. Otherwise it loads the
     * files once isStoragePermissionMissing reports nothing missing.
     */
    public void checkStoragePermission() {
        if (MainActivity.storageAllowed && ContextCompat.checkSelfPermission(FilesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(FilesActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, writePermissionRequestCode);
        } else {
            if (!isStoragePermissionMissing()) {
                loadFiles();
            }
        }
    }

    /**
     * Shows as many of the ten band rows as the stored band count (five by default) and hides the
     * rest. Each shown band gets its label, then a listener that stores its slider value under
     * "eq_files_" plus the index and forwards it to the adapter, and finally its stored position,
     * or 50 if none is stored.
     */
    public void setupBands(String name) {
        for (int i = 0; i < bandSeekBars.length; i++) {
            if (i + 1 > preferences.getInt("eqNumberOfBands", 5)) {
                bandContainers[i].setVisibility(View.GONE);
            } else {
                bandContainers[i].setVisibility(View.VISIBLE);
                // A per-band centre value stored under "eqCenterFrequency" plus the index takes
                // precedence over the default array.
                bandLabels[i].setText(MainActivity.formatCount(preferences.getInt("eqCenterFrequency" + i, bandFrequencies[Math.min(4, i)])));
                // Copied into an effectively final local so the listener below captures this
                // band's index rather than the loop variable.
                int bandIndex = i;
                bandSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        preferences.edit().putInt("eq_files_" + bandIndex, progress).apply();
                        ((RecordingAdapter) filesList.getAdapter()).applyBandLevel(bandIndex, progress);
                        refreshEqualizerState();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Set after the listener is attached. When the stored value differs from the bar's
                // current position, the listener fires and the adapter receives the restored
                // level.
                bandSeekBars[i].setProgress(preferences.getInt("eq_files_" + i, 50));
                refreshEqualizerState();
            }
        }
    }

    /**
     * True when MainActivity.storageAllowed is set and either read or write storage permission is
     * not granted. With storageAllowed false it returns false regardless of what has been granted.
     */
    public boolean isStoragePermissionMissing() {
        if (MainActivity.storageAllowed && ContextCompat.checkSelfPermission(FilesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return MainActivity.storageAllowed && ContextCompat.checkSelfPermission(FilesActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Skips the scroll when the list has no layout manager.
     */
    public void scrollToPosition(int position) {
        if (this.filesList.getLayoutManager() != null) {
            this.filesList.getLayoutManager().scrollToPosition(position);
        }
    }

    /**
     * Hands the sorted file array, which may be null, to the adapter and then redraws the whole
     * list.
     */
    public void loadFiles() {
        ((RecordingAdapter) filesList.getAdapter()).refreshFiles(FilesActivity.this, listFilesNewestFirst(FilesActivity.this));
        filesList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Changes panel visibility by simulating a tap on the toggle, so the adapter and the band
     * setup update exactly as they would for a user tap. Nothing happens when the panel is already
     * in the requested state.
     */
    public void setEqPanelVisible(boolean visible) {
        if (visible && eqPanel.getVisibility() == View.GONE) {
            eqToggle.performClick();
        } else if (! visible && eqPanel.getVisibility() == View.VISIBLE) {
            eqToggle.performClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);

        if (this.preferences == null) {
            this.preferences = getSharedPreferences("sytador", Context.MODE_PRIVATE);
        }

        eqToggle = findViewById(R.id.equalizerToggle);
        eqToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening enables the equalizer first. setupBands then ends in
                // refreshEqualizerState, which switches it back off if every shown band sits at
                // 50.
                if (eqPanel.getVisibility() == View.GONE) {
                    eqPanel.setVisibility(View.VISIBLE);
                    if (filesList.getAdapter() != null) {
                        ((RecordingAdapter) filesList.getAdapter()).setEqualizerEnabled(true);
                    }
                    setupBands("");
                } else {
                    eqPanel.setVisibility(View.GONE);
                    if (filesList.getAdapter() != null) {
                        ((RecordingAdapter) filesList.getAdapter()).setEqualizerEnabled(false);
                    }
                }
            }
        });

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flags RecordingAdapter as stopped and frees its player before finishing. The
                // player is stopped only while it is playing, but it is released either way.
                RecordingAdapter.stopped = true;
                if (filesList.getAdapter() != null) {
                    if (((RecordingAdapter) filesList.getAdapter()).player.isPlaying()) {
                        ((RecordingAdapter) filesList.getAdapter()).player.stop();
                    }
                    ((RecordingAdapter) filesList.getAdapter()).player.release();
                }
                FilesActivity.this.finish();
            }
        });

        this.containerLayout = findViewById(R.id.filesContainer);

        this.placeholderImage = findViewById(R.id.placeholderImage);

        // Inflate the equalizer and file list panel into the container, then wire it up
        new AsyncLayoutInflater(FilesActivity.this).inflate(R.layout.files_panel, containerLayout, new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View view, int resId, ViewGroup parent) {
                // Runs once the panel has been inflated and replaces the placeholder image with
                // it.
                placeholderImage.setVisibility(View.GONE);

                // Set the height of this layout to 0
                view.getLayoutParams().height = 0;

                // In a ConstraintLayout parent a height of 0 means match constraints, so the
                // panel's height comes from its constraints. The view is added here because the
                // async inflater does not attach it to the parent.
                parent.addView(view);

                eqPanel = view.findViewById(R.id.equalizerPanel);

                bandSeekBars = new SeekBar[10];
                bandContainers = new LinearLayout[10];
                bandLabels = new TextView[10];

                bandFrequencies = new int[5];

                // No stored band count, or a stored count of 0, fills in the five defaults. With
                // any other stored count the array stays at zero, and the labels use the stored
                // centre values.
                if (preferences.getInt("eqNumberOfBands", 0) == 0) {
                    bandFrequencies[0] = 60 * 1000;
                    bandFrequencies[1] = 230 * 1000;
                    bandFrequencies[2] = 910 * 1000;
                    bandFrequencies[3] = 3600 * 1000;
                    bandFrequencies[4] = 14000 * 1000;
                }

                bandSeekBars[0] = view.findViewById(R.id.bandSeekBar1);
                bandSeekBars[1] = view.findViewById(R.id.bandSeekBar2);
                bandSeekBars[2] = view.findViewById(R.id.bandSeekBar3);
                bandSeekBars[3] = view.findViewById(R.id.bandSeekBar4);
                bandSeekBars[4] = view.findViewById(R.id.bandSeekBar5);
                bandSeekBars[5] = view.findViewById(R.id.bandSeekBar6);
                bandSeekBars[6] = view.findViewById(R.id.bandSeekBar7);
                bandSeekBars[7] = view.findViewById(R.id.bandSeekBar8);
                bandSeekBars[8] = view.findViewById(R.id.bandSeekBar9);
                bandSeekBars[9] = view.findViewById(R.id.bandSeekBar10);

                bandContainers[0] = view.findViewById(R.id.bandLayout1);
                bandContainers[1] = view.findViewById(R.id.bandLayout2);
                bandContainers[2] = view.findViewById(R.id.bandLayout3);
                bandContainers[3] = view.findViewById(R.id.bandLayout4);
                bandContainers[4] = view.findViewById(R.id.bandLayout5);
                bandContainers[5] = view.findViewById(R.id.bandLayout6);
                bandContainers[6] = view.findViewById(R.id.bandLayout7);
                bandContainers[7] = view.findViewById(R.id.bandLayout8);
                bandContainers[8] = view.findViewById(R.id.bandLayout9);
                bandContainers[9] = view.findViewById(R.id.bandLayout10);

                bandLabels[0] = view.findViewById(R.id.bandLabel1);
                bandLabels[1] = view.findViewById(R.id.bandLabel2);
                bandLabels[2] = view.findViewById(R.id.bandLabel3);
                bandLabels[3] = view.findViewById(R.id.bandLabel4);
                bandLabels[4] = view.findViewById(R.id.bandLabel5);
                bandLabels[5] = view.findViewById(R.id.bandLabel6);
                bandLabels[6] = view.findViewById(R.id.bandLabel7);
                bandLabels[7] = view.findViewById(R.id.bandLabel8);
                bandLabels[8] = view.findViewById(R.id.bandLabel9);
                bandLabels[9] = view.findViewById(R.id.bandLabel10);

                // Tapping a band's label resets that slider to the neutral 50. The slider's
                // listener, once setupBands has attached it, stores and applies the new value.
                for (int i = 0; i < bandLabels.length; i++) {
                    int bandIndex = i;
                    bandLabels[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bandSeekBars[bandIndex].setProgress(50);
                            refreshEqualizerState();
                        }
                    });
                }

                filesList = view.findViewById(R.id.filesList);
                // A one-column vertical grid, which lays the items out as a plain list.
                filesList.setLayoutManager(new GridLayoutManager(FilesActivity.this, 1, GridLayoutManager.VERTICAL, false));
                RecordingAdapter adapter = new RecordingAdapter();
                filesList.setAdapter(adapter);

                // Runtime permission

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // First step of the chain is to request read access. If read access is already
                    // granted, or storage is not allowed, control goes straight to the write
                    // check.
                    if (MainActivity.storageAllowed && ContextCompat.checkSelfPermission(FilesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(FilesActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, readPermissionRequestCode);
                    } else {
                        checkStoragePermission();
                    }
                }
            }
        });
    }

    /**
     * Continues the chain: a granted read leads to the write check, and a granted write leads to
     * loading the files. A denial, or an empty result when the request was interrupted, finishes
     * the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == readPermissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkStoragePermission();
            } else {
                this.finish();
            }
        }

        if (requestCode == writePermissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (! isStoragePermissionMissing()) {
                    loadFiles();
                }
            } else {
                this.finish();
            }
        }
    }
}
