package app.audiofiles;

import resources.StringIds;

/**
 * Disarms a pending delete and puts back the normal button label.
 */
class ResetDeleteRunnable implements Runnable {
    final DeleteClickListener listener;

    ResetDeleteRunnable(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.holder.deleteButton.setText(listener.adapter.context.getResources().getString(StringIds.delete));
        listener.holder.confirmingDelete = false;
    }
}
