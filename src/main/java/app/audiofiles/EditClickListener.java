/*
 * Starts renaming a row when its select box becomes checked. It records the row as the adapter's
 * single editing position, stops playback and swaps the name label for an editor filled with the
 * name minus ".aac". It then opens the keyboard and queues FocusEditRunnable.
 */
package app.audiofiles;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import sytador.app.activities.FilesActivity;

/** Click listener for the select box; starts renaming the item. */
class EditClickListener implements View.OnClickListener {
    final RecordingAdapter adapter;
    final RecordingAdapter.ViewHolder holder;
    EditClickListener(RecordingAdapter adapter, RecordingAdapter.ViewHolder holder) { this.adapter = adapter; this.holder = holder; }
    @Override
    public void onClick(View view) {
        if (holder.selectBox.isChecked()) {
            // Only one row may be edited at a time, so another row's edit must be confirmed or
            // cancelled first.
            if (adapter.editingPosition != -1) {
                return;
            }
            adapter.editingPosition = holder.getAdapterPosition();
            ((FilesActivity) adapter.context).setEqPanelVisible(false);

            if (holder.playing) {
                holder.playButton.performClick();
            }
            holder.nameView.setVisibility(View.GONE);
            // Clearing and then appending leaves the cursor after the name rather than before it.
            holder.nameEdit.setText("");
            holder.nameEdit.append(holder.nameView.getText().toString().replace(".aac", ""));
            InputMethodManager imm = (InputMethodManager) adapter.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's state, so it shows the keyboard only if it was
            // hidden.
            imm.toggleSoftInput(0, 0);
            holder.nameEdit.setVisibility(View.VISIBLE);
            holder.normalRow.setVisibility(View.GONE);
            holder.selectBox.setVisibility(View.GONE);
            holder.editRow.setVisibility(View.VISIBLE);
            holder.selectBox.setChecked(false);
            // try to focus first
            holder.nameEdit.postDelayed(new FocusEditRunnable(this), 100);
        }
    }
}
