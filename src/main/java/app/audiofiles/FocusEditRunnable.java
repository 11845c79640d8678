/*
 * Run 100 ms after EditClickListener shows the editor, focuses the row's name editor and scrolls
 * the files list to that row.
 */
package app.audiofiles;

import sytador.app.activities.FilesActivity;

class FocusEditRunnable implements Runnable {
    final EditClickListener listener;

    FocusEditRunnable(EditClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.holder.nameEdit.requestFocus();
        ((FilesActivity)listener.adapter.context).scrollToPosition(listener.holder.getAdapterPosition());
    }
}
