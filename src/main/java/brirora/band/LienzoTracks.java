/*
 * Draws a two-channel level meter, with the left channel as a bar in the top half and the right
 * channel in the bottom half, each with a thin peak marker. ponAmplitudL and ponAmplitudR only
 * store targets. onDraw moves the shown levels and peaks toward those targets once per frame and
 * reposts itself while playing is true. setEstaPlaying starts that loop, and switching it off
 * zeroes all state.
 */
package brirora.band;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class LienzoTracks extends View {

    private Paint leftPaint, rightPaint, peakPaint;
    private int colorLow, colorMid, colorHigh, peakColor;
    private float cornerRadius;

    private RectF leftRect = new RectF();
    private RectF rightRect = new RectF();

    private float leftTarget = 0f;
    private float rightTarget = 0f;
    private float leftLevel = 0f;
    private float rightLevel = 0f;
    /**
     * Per-frame fall of a bar, so a full bar of 1.0 takes 25 frames to reach zero.
     */
    private final float decayStep = 0.04f;

    private float leftPeak = 0f;
    private float rightPeak = 0f;
    private long leftPeakTime = 0;
    private long rightPeakTime = 0;
    /**
     * A peak holds for this long after its last rise, then drops peakFallStep per frame, so from
     * 1.0 it takes 100 frames to fall away.
     */
    private final int peakHoldMillis = 750;
    private final float peakFallStep = 0.01f;

    private boolean playing = false;

    public LienzoTracks(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        colorLow = 0xFF38BDF8;
        colorMid = 0xFFFFFF00;
        colorHigh = 0xFFFF0000;
        peakColor = 0xFFFFFFFF;

        cornerRadius = 12f;

        leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftPaint.setStyle(Paint.Style.FILL);

        rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightPaint.setStyle(Paint.Style.FILL);

        peakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        peakPaint.setColor(peakColor);
        peakPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Returning without postInvalidateOnAnimation ends the frame loop, and only setEstaPlaying
        // restarts it.
        if (!playing) {
            leftLevel = 0f;
            rightLevel = 0f;
            leftPeak = 0f;
            rightPeak = 0f;
            return;
        }

        int w = getWidth();
        int h = getHeight();
        int center = h / 2;
        long now = System.currentTimeMillis();

        // Rises are instant and falls are gradual: the level jumps straight to a higher target but
        // otherwise loses decayStep per frame.
        if (leftTarget > leftLevel) {
            leftLevel = leftTarget;
        } else {
            leftLevel -= decayStep;
        }
        if (leftLevel < 0f) {
            leftLevel = 0f;
        }

        if (leftLevel > leftPeak) {
            leftPeak = leftLevel;
            leftPeakTime = now;
        } else if (now - leftPeakTime > peakHoldMillis) {
            leftPeak -= peakFallStep;
        }
        if (leftPeak < leftLevel) {
            leftPeak = leftLevel;
        }

        leftRect.set(0, 0, leftLevel * w, center - 2);
        canvas.drawRoundRect(leftRect, cornerRadius, cornerRadius, leftPaint);

        if (leftPeak > 0.01f) {
            float peakX = leftPeak * w;
            float peakWidth = 4f;
            // Keeps the 4 px marker inside the view; with width 300 and peak 1.0 it starts at 296
            // instead of 300.
            if (peakX > w - peakWidth) {
                peakX = w - peakWidth;
            }
            canvas.drawRoundRect(peakX, 0, peakX + peakWidth, center - 2, 4, 4, peakPaint);
        }

        if (rightTarget > rightLevel) {
            rightLevel = rightTarget;
        } else {
            rightLevel -= decayStep;
        }
        if (rightLevel < 0f) {
            rightLevel = 0f;
        }

        if (rightLevel > rightPeak) {
            rightPeak = rightLevel;
            rightPeakTime = now;
        } else if (now - rightPeakTime > peakHoldMillis) {
            rightPeak -= peakFallStep;
        }
        if (rightPeak < rightLevel) {
            rightPeak = rightLevel;
        }

        rightRect.set(0, center + 2, rightLevel * w, h);
        canvas.drawRoundRect(rightRect, cornerRadius, cornerRadius, rightPaint);

        if (rightPeak > 0.01f) {
            float peakX = rightPeak * w;
            float peakWidth = 4f;
            if (peakX > w - peakWidth) {
                peakX = w - peakWidth;
            }
            canvas.drawRoundRect(peakX, center + 2, peakX + peakWidth, h, 4, 4, peakPaint);
        }

        // Schedules the next frame, so decay and peak fall keep running even when no new
        // amplitudes arrive.
        postInvalidateOnAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Doubled stops make flat bands: low up to 60% of the width, a short blend to mid by 65%,
        // mid up to 82%, then a blend to high by 90%. The gradient spans the whole width, so a
        // pixel's color depends on its x position and not on the level, and both paints share it.
        int[] colors = { colorLow, colorLow, colorMid, colorMid, colorHigh, colorHigh };
        float[] positions = { 0.0f, 0.60f, 0.65f, 0.82f, 0.90f, 1.0f };

        LinearGradient grad = new LinearGradient(
                0, 0, w, 0,
                colors,
                positions,
                Shader.TileMode.CLAMP
        );
        leftPaint.setShader(grad);
        rightPaint.setShader(grad);
    }

    public void ponAmplitudL(double v) {
        // Scales by 1.2 and caps at 1.0, so 0.5 gives 0.6 and anything from about 0.834 up gives a
        // full bar.
        leftTarget = (float) Math.min(v * 1.2, 1.0);
    }

    public void ponAmplitudR(double v) {
        rightTarget = (float) Math.min(v * 1.2, 1.0);
    }

    public void setEstaPlaying(boolean st) {
        playing = st;
        if (!playing) {
            leftTarget = 0f;
            rightTarget = 0f;
            leftLevel = 0f;
            rightLevel = 0f;
            leftPeak = 0f;
            rightPeak = 0f;
        }
        // postInvalidate can be called off the UI thread; with playing true it draws a frame that
        // starts the loop again.
        postInvalidate();
    }
}
