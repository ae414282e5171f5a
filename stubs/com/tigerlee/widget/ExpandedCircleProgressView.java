/* Stand-in for the ExpandedCircleProgressView widget (com.tigerlee.widget; not served by any
 * registry): a View that draws a progress value of 0..100 as an arc around a faint full circle,
 * clockwise from the top, centred in the view. No custom XML attributes; colours and stroke
 * width are fixed (white arc on translucent white, 4dp). */
package com.tigerlee.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ExpandedCircleProgressView extends View {

    private static final int MAX = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;

    public ExpandedCircleProgressView(Context context) {
        this(context, null);
    }

    public ExpandedCircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandedCircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.argb(0x40, 0xFF, 0xFF, 0xFF));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = progressPaint.getStrokeWidth() / 2;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2 - inset;
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(oval, trackPaint);
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, progressPaint);
    }
}
