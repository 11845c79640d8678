/*
 * Posted one second after the first delete tap, reverts the button to its delete label and ends
 * the confirmation, unless a second tap has already cancelled it.
 */
package app.audiofiles;

import sytador.app.R;

class ResetDeleteRunnable implements Runnable {
    final DeleteClickListener listener;

    ResetDeleteRunnable(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.holder.deleteButton.setText(listener.adapter.context.getResources().getString(R.string.delete));
        listener.holder.confirmingDelete = false;
    }
}
