/* Stand-in for the WaveView widget library (com.github.gelitenight.waveview.library.WaveView) that shows the storage use on the main screen; not the real library. */
package com.github.gelitenight.waveview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills the view up to the water level with two sine waves, one behind the other. The shift and
 * amplitude ratios are animated through their setters (ObjectAnimator properties
 * "waveShiftRatio" and "amplitudeRatio").
 */
public class WaveView extends View {
    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private boolean showWave;
    private float waterLevelRatio = 0.5f;
    private float waveShiftRatio;
    private float amplitudeRatio = 0.05f;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        behindPaint.setStyle(Paint.Style.FILL);
        frontPaint.setStyle(Paint.Style.FILL);
        behindPaint.setColor(0x28FFFFFF);
        frontPaint.setColor(0x3CFFFFFF);
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    /** Sets the colours of the wave behind and the wave in front. */
    public void a(int behindWaveColor, int frontWaveColor) {
        behindPaint.setColor(behindWaveColor);
        frontPaint.setColor(frontWaveColor);
        invalidate();
    }

    /** Water level as a share of the height, 0 (empty) to 1 (full). */
    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = clamp(waterLevelRatio);
        invalidate();
    }

    /** Horizontal shift of the waves as a share of one wave length. */
    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    /** Wave amplitude as a share of the height. */
    public void setAmplitudeRatio(float amplitudeRatio) {
        this.amplitudeRatio = Math.max(0f, amplitudeRatio);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showWave) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float level = h * (1f - waterLevelRatio);
        float amplitude = h * amplitudeRatio;
        // The wave behind runs a quarter wave length ahead of the front one.
        drawWave(canvas, behindPaint, w, h, level, amplitude, waveShiftRatio + 0.25f);
        drawWave(canvas, frontPaint, w, h, level, amplitude, waveShiftRatio);
    }

    private void drawWave(Canvas canvas, Paint paint, int w, int h, float level, float amplitude,
                          float shift) {
        path.reset();
        path.moveTo(0, h);
        int step = Math.max(1, w / 64);
        for (int x = 0; x <= w; x += step) {
            double phase = 2 * Math.PI * ((double) x / w + shift);
            path.lineTo(x, level + (float) (amplitude * Math.sin(phase)));
        }
        path.lineTo(w, level + (float) (amplitude * Math.sin(2 * Math.PI * (1 + shift))));
        path.lineTo(w, h);
        path.close();
        canvas.drawPath(path, paint);
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
