package sytador.app.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Draws the sound's spectrum as bars, taller as the sound gets louder. */
public class SpectrumView extends View {
    /** The level, in dB, at which the tallest bar fills the view. */
    private static final float FULL_LEVEL = 90f;

    private final Paint barPaint = new Paint();
    private double[] spectrum = new double[0];
    private int level;

    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(30, 136, 229));
    }

    /** Keeps the magnitudes and the level in dB, and redraws. */
    public void updateSpectrum(double[] magnitudes, int level) {
        // Copied so the sender may reuse its array; null shows nothing.
        this.spectrum = magnitudes != null ? magnitudes.clone() : new double[0];
        this.level = level;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double max = 0;
        for (double magnitude : spectrum) {
            max = Math.max(max, magnitude);
        }
        // Silence or an empty spectrum draws nothing. This also keeps the division by max from
        // dividing by zero.
        if (max <= 0) {
            return;
        }
        float barWidth = getWidth() / (float) spectrum.length;
        // Heights are relative to the tallest bar, and the level sets the overall height. At 45 dB
        // the tallest bar fills half the view; at 90 dB or more it fills all of it.
        float scale = Math.min(1f, level / FULL_LEVEL) * getHeight();
        for (int i = 0; i < spectrum.length; i++) {
            float top = getHeight() - (float) (spectrum[i] / max) * scale;
            // A 1 px inset on each side leaves a 2 px gap between bars.
            canvas.drawRect(i * barWidth + 1, top, (i + 1) * barWidth - 1, getHeight(), barPaint);
        }
    }
}
