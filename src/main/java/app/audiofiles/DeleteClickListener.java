/*
 * Deletes a recording with two taps. The first tap turns the button into a confirmation and posts
 * a ResetDeleteRunnable on the row's countdown handler, which undoes it after one second. A second
 * tap before then deletes the file. That handler also carries the playback countdown, so clearing
 * it cancels both kinds of pending work.
 */
package app.audiofiles;

import android.os.Handler;
import android.view.View;

import sytador.app.activities.FilesActivity;

class DeleteClickListener implements View.OnClickListener {
    final RecordingAdapter adapter;
    final RecordingAdapter.ViewHolder holder;

    DeleteClickListener(RecordingAdapter adapter, RecordingAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // stop the playing
        if (holder.playing) {
            // The simulated click lets PlayClickListener stop the shared player and reset this
            // row.
            holder.playButton.performClick();
            if (holder.countdownHandler != null) {
                holder.countdownHandler.removeCallbacksAndMessages(null);
            }
        }
        if (holder.confirmingDelete) {
            if (holder.countdownHandler != null) {
                holder.countdownHandler.removeCallbacksAndMessages(null);
            }
            // A holder no longer bound to a list position reports -1, which cannot index files.
            if (holder.getAdapterPosition() == -1) {
                return;
            }
            adapter.files[holder.getAdapterPosition()].delete();
            // The file array is replaced before the removal notice so the adapter's count already
            // matches it.
            adapter.refreshFiles(adapter.context, FilesActivity.listFilesNewestFirst(adapter.context));
            adapter.recyclerView.getAdapter().notifyItemRemoved(holder.getAdapterPosition());
        } else {
            holder.confirmingDelete = true;
            holder.deleteButton.setText(adapter.context.getResources().getString(android.R.string.yes));
            if (holder.countdownHandler == null) {
                holder.countdownHandler = new Handler();
            }
            holder.countdownHandler.postDelayed(new ResetDeleteRunnable(this), 1000);
        }
    }
}
