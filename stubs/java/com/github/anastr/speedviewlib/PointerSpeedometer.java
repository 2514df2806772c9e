package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Stand-in for the speedometer library's PointerSpeedometer gauge (stubs/, see the README): a plain
 * view that keeps the speed given and draws it as a grey track, a blue arc and needle up to the
 * speed (from the minimum speed to 100 over 270 degrees) and the number in the middle. It moves
 * to the speed at once, without animation.
 */
public class PointerSpeedometer extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private float minSpeed = 0f;
    private float maxSpeed = 100f;
    private float speed = 0f;

    public PointerSpeedometer(Context context) {
        this(context, null);
    }

    public PointerSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        speedPaint.setStyle(Paint.Style.STROKE);
        speedPaint.setStrokeCap(Paint.Cap.ROUND);
        speedPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
    }

    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
        invalidate();
    }

    /** Keeps the speed and shows it. */
    public void speedTo(float speed) {
        this.speed = speed;
        invalidate();
    }

    /** Called by the app when it resets the gauge; the stand-in has nothing more to reset. */
    public void v() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 12f;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2f - stroke;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        trackPaint.setStrokeWidth(stroke);
        speedPaint.setStrokeWidth(stroke);
        needlePaint.setStrokeWidth(stroke / 3f);
        textPaint.setTextSize(size / 6f);

        float clamped = Math.max(minSpeed, Math.min(maxSpeed, speed));
        float sweep = maxSpeed > minSpeed ? SWEEP_ANGLE * (clamped - minSpeed) / (maxSpeed - minSpeed) : 0f;
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(arcBounds, START_ANGLE, sweep, false, speedPaint);

        double angle = Math.toRadians(START_ANGLE + sweep);
        float needle = radius - stroke;
        canvas.drawLine(cx, cy, cx + (float) (needle * Math.cos(angle)),
                cy + (float) (needle * Math.sin(angle)), needlePaint);
        canvas.drawCircle(cx, cy, stroke / 2f, needlePaint);

        canvas.drawText(String.format(Locale.US, "%.1f", speed), cx, cy + radius * 0.6f, textPaint);
    }
}
