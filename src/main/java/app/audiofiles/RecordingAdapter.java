/*
 * Lists recording files in a RecyclerView, where each row can play, rename or delete its file. All
 * rows share one MediaPlayer and one equalizer. The click listener classes receive the adapter and
 * a holder and change the adapter's fields directly: currentHolder marks the row being played, and
 * editingPosition marks the one row being renamed. refreshFiles supplies the files, and the list
 * stays empty until then. onAttachedToRecyclerView sets the recycler view that stopOthers walks,
 * the preferences and the player's completion handling.
 */
package app.audiofiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import sytador.app.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import sytador.app.activities.FilesActivity;

public class RecordingAdapter extends RecyclerView.Adapter {

    /**
     * Indexed by adapter position; refreshFiles replaces it after each delete or rename.
     */
    File[] files;
    /**
     * Set by refreshFiles, by onCreateViewHolder and by every ViewHolder constructor; the latest
     * assignment wins.
     */
    Context context = null;
    /** Used to play the audio clip. */
    public MediaPlayer player = new MediaPlayer();
    /** True if the player has been prepared. */
    boolean prepared = false;
    /** The last progress of the player. */
    int lastProgress = -1;
    /** The position of the item whose name is being edited. */
    int editingPosition = -1;
    /** The edited name kept while the item's view is detached. */
    String pendingName = "";
    /** The shared preferences. */
    SharedPreferences prefs = null;
    /** The equalizer handle. */
    Equalizer equalizer;
    /** When set, the countdown and progress updates stop. */
    public static boolean stopped;
    /** The parent recycler view. */
    RecyclerView recyclerView;
    /** The current holder for which the player plays at the moment. */
    ViewHolder currentHolder;

    /** Resets the playing state of all other visible items. */
    final void stopOthers() {
        // Only rows whose views are currently children of the list are visited.
        for (int i = 0, end = recyclerView.getChildCount(); i < end; i++) {
            ViewHolder vh = (ViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            // currentHolder is compared by identity. When it is null, as after playback completes,
            // every playing row is reset.
            if (vh != currentHolder && vh.playing) {
                vh.playing = false;
                vh.countdownHandler.removeCallbacksAndMessages(null);
                vh.progressHandler.removeCallbacksAndMessages(null);
                vh.timeView.setText(String.format(Locale.getDefault(), "%s", formatTime(vh.durationSeconds)));
                // Rebinding through notifyItemChanged restores the play label via bindItem.
                recyclerView.getAdapter().notifyItemChanged(vh.getAdapterPosition());
            }
        }
    }
    
    /** Configures an item. */
    public void bindItem(final ViewHolder holder, int position) {
        holder.nameView.setText(files[position].getName());
        // The label follows the holder's own playing flag, which stopOthers clears before it
        // rebinds.
        if (holder.playing) {
            holder.playButton.setText(context.getResources().getString(R.string.stop));
        } else {
            holder.playButton.setText(context.getResources().getString(R.string.play));
        }
        // The listener is replaced on every bind, so it captures the holder of this bind.
        holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
                // Only user drags seek; setProgress calls from ProgressUpdater also arrive here,
                // but with fromTouch false.
                if (fromTouch) {
                    lastProgress = -1;
                    // The bar works in percent of durationMillis: 25 on an 8000 ms file seeks to
                    // 2000 ms.
                    player.seekTo((int)(value / 100f * holder.durationMillis));
                    if (currentHolder != null) {
                        // The countdown is restarted for the playing row so its time matches the
                        // new position.
                        startCountdown(currentHolder);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The duration comes from the file's metadata; any failure to read or parse it leaves the
        // duration at 0.
        Uri uri = Uri.parse(files[position].getAbsolutePath());
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        int duration = 0;
        try {
            metaRetriever.setDataSource(context.getApplicationContext(), uri);
            String time = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            try {
                duration = Integer.parseInt(time);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        // Released in its own try because release declares IOException, and only after both reads
        // are done.
        try {
            metaRetriever.release();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // A zero duration means no usable metadata, so no time is shown.
        if (duration == 0) {
            holder.timeView.setVisibility(View.GONE);
        } else {
            holder.timeView.setVisibility(View.VISIBLE);
        }
        holder.durationMillis = duration;
        // Rounded up: 2300 ms becomes 3 seconds, and 0 stays 0.
        holder.durationSeconds = (int) Math.ceil((float) duration / 1000);
        // A row scrolled back into view while being renamed keeps its edit row, with the text that
        // saveEditText kept on detach.
        if (editingPosition == holder.getAdapterPosition()) {
            holder.editRow.setVisibility(View.VISIBLE);
            holder.nameEdit.setVisibility(View.VISIBLE);
            holder.normalRow.setVisibility(View.GONE);
            if (pendingName != "") {
                holder.nameEdit.setText(pendingName);
            }
            holder.nameView.setVisibility(View.GONE);
            holder.selectBox.setVisibility(View.GONE);
        } else {
            holder.editRow.setVisibility(View.GONE);
            holder.nameEdit.setVisibility(View.GONE);
            holder.normalRow.setVisibility(View.VISIBLE);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.selectBox.setVisibility(View.VISIBLE);
        }
        // Each bind starts with the seek bar hidden; PlayClickListener shows it again on play.
        holder.seekBar.setVisibility(View.GONE);
        holder.seekBar.setProgress(0);
        holder.timeView.setText(String.format(Locale.getDefault(), "%s", formatTime(holder.durationSeconds)));
        holder.selectBox.setOnClickListener(new EditClickListener(this, holder));
        holder.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK ends the edit first, so the refresh and rebind below show the normal row.
                editingPosition = -1;
                pendingName = "";
                holder.normalRow.setVisibility(View.VISIBLE);
                holder.editRow.setVisibility(View.GONE);
                holder.nameEdit.setVisibility(View.GONE);
                // Shows the typed text at once; the rebind below replaces it with the name the
                // file actually has.
                holder.nameView.setText(holder.nameEdit.getText().toString());
                holder.nameView.setVisibility(View.VISIBLE);
                holder.selectBox.setVisibility(View.VISIBLE);
                // The parent directory is taken from the current file, so the renamed file stays
                // beside it.
                File parent = files[holder.getAdapterPosition()].getAbsoluteFile().getParentFile();
                // Example: "My take.mp3" loses its extension and becomes "My_take" after
                // sanitizing, so the file is renamed to "My_take.aac".
                String fname = holder.nameEdit.getText().toString().replace(".aac", "").replace(".mp3", "").replace(".mp4", "");
                fname = sanitizeFileName(fname);
                if (parent.exists()) {
                    File from = new File(parent, files[holder.getAdapterPosition()].getName());
                    File to = new File(parent, String.format(Locale.getDefault(), "%s.aac", fname));
                    // An existing target, such as an unchanged name, leaves the file as it is.
                    if (from.exists() && !to.exists()) {
                        from.renameTo(to);
                    }
                }
                // The list is reread, newest first, before the row is rebound.
                refreshFiles(context, FilesActivity.listFilesNewestFirst(context));
                notifyItemChanged(holder.getAdapterPosition());
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the keyboard that EditClickListener opened, using the editor's window
                // token.
                imm.hideSoftInputFromWindow(holder.nameEdit.getWindowToken(), 0);
            }
        });
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves the file and the shown name untouched and drops any saved edit
                // text.
                editingPosition = -1;
                pendingName = "";
                holder.normalRow.setVisibility(View.VISIBLE);
                holder.editRow.setVisibility(View.GONE);
                holder.nameEdit.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.selectBox.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(holder.nameEdit.getWindowToken(), 0);
            }
        });
        holder.playButton.setOnClickListener(new PlayClickListener(this, holder));
        holder.deleteButton.setOnClickListener(new DeleteClickListener(this, holder));
    }
    
    /** Replaces unsafe characters with underscores. */
    public String sanitizeFileName(String fname) {
        // Every character outside the class becomes '_': "a b!" gives "a_b_".
        return fname.replaceAll("[^a-zA-Z0-9-_\\.]", "_");
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /** The name of the file. */
        TextView nameView;
        /** The editor for the name. */
        EditText nameEdit;
        /** The select check mark box. */
        CheckBox selectBox;
        /** The playing time. */
        TextView timeView;
        /** The play/stop button. */
        Button playButton;
        /** The delete button. */
        Button deleteButton;
        /** The normal row layout. */
        LinearLayout normalRow;
        /** The edit row layout. */
        LinearLayout editRow;
        /** The OK button. */
        Button okButton;
        /** The cancel button. */
        Button cancelButton;
        /** The progress indicator. */
        SeekBar seekBar;
        /** The duration in milliseconds. */
        int durationMillis;
        /** The duration in seconds computed from the millis. */
        int durationSeconds;
        /** A handler to update the playing time countdown display. */
        Handler countdownHandler;
        /** A handler to update the seek bar. */
        Handler progressHandler;
        /** Indicates playing state. */
        boolean playing;
        /** Indicates waiting for a confirmation while deleting. */
        boolean confirmingDelete = false;

        /**
         * Each new holder also sets the adapter's context from its view.
         */
        public ViewHolder(View view) {
            super(view);
            context = view.getContext();
            nameView = view.findViewById(R.id.fileName);
            nameEdit = view.findViewById(R.id.fileNameEdit);
            selectBox = view.findViewById(R.id.selectBox);
            timeView = view.findViewById(R.id.timeText);
            playButton = view.findViewById(R.id.playButton);
            deleteButton = view.findViewById(R.id.deleteButton);
            normalRow = view.findViewById(R.id.normalRow);
            editRow = view.findViewById(R.id.editRow);
            okButton = view.findViewById(R.id.okButton);
            cancelButton = view.findViewById(R.id.cancelButton);
            seekBar = view.findViewById(R.id.seekBar);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The assignment inside the call records the parent's context before inflating.
        View v = LayoutInflater.from(context = parent.getContext()).inflate(R.layout.file_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder)holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        focusEditIfActive((ViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        saveEditText((ViewHolder) holder);
    }

    /**
     * Helper for onViewAttachedToWindow, which it also forwards to the superclass. Focus is
     * requested after 50 ms, and only for the row under edit.
     */
    public void focusEditIfActive(final ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (editingPosition == holder.getAdapterPosition()) {
            holder.nameEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.nameEdit.requestFocus();
                }
            }, 50);
        }
    }

    /**
     * Helper for onViewDetachedFromWindow. It keeps the edit text of the row under edit in
     * pendingName so that bindItem can restore it when the row returns.
     */
    public void saveEditText(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (editingPosition == holder.getAdapterPosition()) {
            pendingName = holder.nameEdit.getText().toString();
        }
    }

    /** @return returns the file count or zero. */
    @Override
    public int getItemCount() {
        // Zero until refreshFiles has supplied a list.
        return files != null ? files.length : 0;
    }

    /** Called when the recycler view gets attached. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // The same preferences also hold the equalizer values written by PlayClickListener.
        prefs = recyclerView.getContext().getSharedPreferences("sytador", Context.MODE_PRIVATE);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion resets the shared player and the finished row's controls. Clearing
                // currentHolder before calling stopOthers makes it clear the finished row's
                // playing flag as well.
                mediaPlayer.stop();
                player.reset();
                if (currentHolder != null) {
                    currentHolder.playButton.setText(context.getResources().getString(R.string.play));
                    currentHolder.countdownHandler.removeCallbacksAndMessages(null);
                    currentHolder.progressHandler.removeCallbacksAndMessages(null);
                    currentHolder.seekBar.setVisibility(View.GONE);
                    currentHolder.seekBar.setProgress(0);
                }
                currentHolder = null;
                stopOthers();
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                prepared = true;
            }
        });
    }

    /** Formats seconds as mm:ss. */
    public String formatTime(int seconds) {
        // 125 seconds gives "02:05"; the max keeps a value of -1 shown as "00:00".
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, Math.max(0, seconds) % 60);
    }

    /** Sets an equalizer band level from a percentage of the level range. */
    public void applyBandLevel(int band, int value) {
        if (equalizer != null) {
            int min = prefs.getInt("eqBandLevelRangeMin", 0);
            int max = prefs.getInt("eqBandLevelRangeMax", 100);
            int range = (max - min);
            // The percent maps linearly onto the stored range: 50 of -1500..1500 gives 0, and 100
            // gives 1500. Without stored values the range 0..100 is used.
            int eqValue = min + Math.round(range * value / 100f);
            // Both arguments are cast to short, as Equalizer.setBandLevel takes shorts.
            equalizer.setBandLevel((short)band, (short)eqValue);
        }
    }

    /** Updates the file list and clears the transient states. */
    public void refreshFiles(Context ctx, File[] list) {
        // No change is notified here; callers notify the removed or changed row themselves.
        files = list;
        context = ctx;
        editingPosition = -1;
        pendingName = "";
        stopped = false;
    }

    /** Enables or disables the equalizer. */
    public void setEqualizerEnabled(boolean e) {
        // Does nothing until a playback has created the equalizer.
        if (equalizer != null) {
            equalizer.setEnabled(e);
        }
    }

    /** Starts countdown for the given holder. */
    public void startCountdown(final ViewHolder holder) {
        // The first tick waits only for the fractional second left; with 3400 ms remaining it
        // fires after 400 ms and shows 3, then 2. A whole second left waits the whole second.
        int diff = (holder.durationMillis - player.getCurrentPosition()) % 1000;
        if (diff == 0) {
            diff = 1000;
        }
        int seconds = (int)Math.ceil((float)(holder.durationMillis - player.getCurrentPosition()) / 1000);
        holder.timeView.setText(String.format(Locale.getDefault(), "%s", formatTime(seconds)));
        // Clearing the row's handler drops earlier ticks, and also a pending delete-confirmation
        // reset that shares the handler.
        holder.countdownHandler.removeCallbacksAndMessages(null);
        holder.countdownHandler.postDelayed(new Runnable() {
            // The remaining seconds are copied into the runnable, which decrements its own copy on
            // each tick.
            int time = seconds;
            @Override
            public void run() {
                // Once stopped is set, the chain ends without another post.
                if (stopped) {
                    return;
                }
                time--;
                holder.timeView.setText(String.format(Locale.getDefault(), "%s", formatTime(time)));
                // Ticks continue until time drops below zero; formatTime shows that last value as
                // 00:00.
                if (time >= 0) {
                    holder.countdownHandler.postDelayed(this, 1000);
                }
            }
        }, diff);
    }
}
