/*
 * Toggles playback of one row through the adapter's single shared MediaPlayer. Starting resets the
 * player, loads the row's file and makes this holder the adapter's currentHolder, so that
 * stopOthers clears the other rows. It then starts the countdown, the seek bar polling through
 * ProgressUpdater, and a new equalizer on the player's audio session. Stopping resets the player
 * and cancels both of the row's handlers.
 */
package app.audiofiles;

import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import sytador.app.R;

import java.util.Locale;

import sytador.app.activities.FilesActivity;

/** Click listener for the play button. */
class PlayClickListener implements View.OnClickListener {
    final RecordingAdapter adapter;
    final RecordingAdapter.ViewHolder holder;

    PlayClickListener(RecordingAdapter adapter, RecordingAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        adapter.prepared = false;
        if (holder.playing) {
            holder.playing = false;
            holder.playButton.setText(adapter.context.getResources().getString(R.string.play));
            adapter.player.stop();
            adapter.player.reset();
            holder.seekBar.setVisibility(View.GONE);
            holder.seekBar.setProgress(0);
            holder.countdownHandler.removeCallbacksAndMessages(null);
            holder.progressHandler.removeCallbacksAndMessages(null);
            // Shows the full length again in place of the countdown value.
            holder.timeView.setText(String.format(Locale.getDefault(), "%s", adapter.formatTime(holder.durationSeconds)));
        } else {
            try {
                // Starting playback also cancels a half-finished delete confirmation on this row.
                holder.confirmingDelete = false;
                holder.deleteButton.setText(adapter.context.getResources().getString(R.string.delete));
                Uri uri = Uri.fromFile(adapter.files[holder.getAdapterPosition()]);
                adapter.player.reset();
                adapter.player.setDataSource(adapter.context, uri);
                // prepare blocks until the file is ready, so start can follow directly.
                adapter.player.prepare();
                adapter.player.start();
                adapter.currentHolder = holder;
                // stopOthers skips currentHolder by identity, so it must be set first.
                adapter.stopOthers();
                holder.playButton.setText(adapter.context.getResources().getString(R.string.stop));
                holder.playing = true;
                if (holder.countdownHandler == null) {
                    holder.countdownHandler = new Handler();
                }
                holder.timeView.setText(String.format(Locale.getDefault(), "%s", adapter.formatTime(holder.durationSeconds)));
                adapter.startCountdown(holder);
                holder.seekBar.setVisibility(View.VISIBLE);
                if (holder.progressHandler == null) {
                    holder.progressHandler = new Handler();
                }
                holder.progressHandler.removeCallbacksAndMessages(null);
                // The value -1 lets ProgressUpdater accept its first reading, even 0 percent.
                adapter.lastProgress = -1;
                holder.progressHandler.post(new ProgressUpdater(this));
                adapter.equalizer = new Equalizer(0, adapter.player.getAudioSessionId());
                short n = adapter.equalizer.getNumberOfBands();
                // Band count and level range go to the preferences, where applyBandLevel reads the
                // range back.
                adapter.prefs.edit().putInt("eqNumberOfBands", adapter.equalizer.getNumberOfBands()).apply();
                adapter.prefs.edit().putInt("eqBandLevelRangeMin", adapter.equalizer.getBandLevelRange()[0]).apply();
                adapter.prefs.edit().putInt("eqBandLevelRangeMax", adapter.equalizer.getBandLevelRange()[1]).apply();
                for (int i = 0; i < n; i++) {
                    // Each band gets its stored percentage; the default 50 is the middle of the
                    // level range.
                    adapter.applyBandLevel(i, adapter.prefs.getInt("eq_files_" + i, 50));
                }
                ((FilesActivity)adapter.context).refreshEqualizerState();
            } catch (Exception ex) {
                // A failed start, for example an unreadable file, leaves the row idle, and the other
                // rows idle too, since the shared player was reset.
                ex.printStackTrace();
                adapter.currentHolder = holder;
                adapter.stopOthers();
            }
        }
    }
}
