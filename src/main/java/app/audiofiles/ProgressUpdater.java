package app.audiofiles;

/**
 * Polls the shared player every 50 ms and moves the row's seek bar to the played percentage, for
 * example 25 at 1500 of 6000 ms. It moves only forward unless lastProgress is reset to -1, and it
 * stops polling at 100 percent or once RecordingAdapter.stopped is set.
 */
class ProgressUpdater implements Runnable {
    final PlayClickListener listener;
    int percent = 0;

    ProgressUpdater(PlayClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (RecordingAdapter.stopped) {
            return;
        }
        percent = (int)(listener.adapter.player.getCurrentPosition() * 100f / listener.adapter.player.getDuration());
        if (percent > listener.adapter.lastProgress) {
            listener.holder.seekBar.setProgress(percent);
            listener.adapter.lastProgress = percent;
        }
        if (percent < 100) {
            listener.holder.progressHandler.postDelayed(this, 50);
        }
    }
}
