/*
 * Draws a grey full rim, a green arc on top of it and a centred label, in a square fitted inside
 * the padding. In normal mode mProgress is the sweep in degrees from twelve o'clock; while
 * spinning, the same field becomes the start angle of a fixed 60-degree arc, advanced each frame
 * by onDraw rescheduling itself. setProgress and stopSpinning both end spinning, so the next frame
 * draws a static arc.
 */
package com.talsaro.sugrcube.progresswheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A circular progress wheel with a text in its centre. The progress is given in degrees
 * (0..360). While spinning, a short arc runs round the rim instead.
 */
public class ProgressWheel extends View {

    private static final int BAR_LENGTH = 60;
    private static final int SPIN_SPEED = 6;
    /**
     * With 6 degrees per 16 ms frame, one revolution takes at least 60 frames, about 0.96 seconds.
     */
    private static final int DELAY_MILLIS = 16;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();
    private final float mBarWidth;

    private int mProgress = 0;
    private boolean mSpinning = false;
    private String mText = "";

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarWidth = dp(6);

        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mBarWidth);
        mRimPaint.setColor(Color.parseColor("#DDDDDD"));

        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);
        mBarPaint.setColor(Color.parseColor("#35AF6E"));

        mTextPaint.setColor(Color.parseColor("#333333"));
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int contentW = w - getPaddingLeft() - getPaddingRight();
        int contentH = h - getPaddingTop() - getPaddingBottom();
        // Shrinking by the bar width keeps the stroke, which straddles the path, inside the view:
        // for 200 by 100 content and an 18-pixel bar, the circle is 82 wide at left offset 59.
        float diameter = Math.min(contentW, contentH) - mBarWidth;
        float left = getPaddingLeft() + (contentW - diameter) / 2f;
        float top = getPaddingTop() + (contentH - diameter) / 2f;
        mCircleBounds.set(left, top, left + diameter, top + diameter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rim is a full 360-degree sweep; Canvas measures angles from three o'clock, so the
        // -90 offsets below start the arcs at twelve.
        canvas.drawArc(mCircleBounds, 360, 360, false, mRimPaint);
        if (mSpinning) {
            canvas.drawArc(mCircleBounds, mProgress - 90, BAR_LENGTH, false, mBarPaint);
        } else {
            canvas.drawArc(mCircleBounds, -90, mProgress, false, mBarPaint);
        }

        // Ascent is negative, so subtracting half of descent plus ascent puts the text's vertical
        // middle at the circle centre.
        float textY = mCircleBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mText, mCircleBounds.centerX(), textY, mTextPaint);

        if (mSpinning) {
            // The modulo keeps the angle between 0 and 359, and the delayed invalidate drives the
            // next frame; the loop ends once mSpinning is false.
            mProgress = (mProgress + SPIN_SPEED) % 360;
            postInvalidateDelayed(DELAY_MILLIS);
        }
    }

    /**
     * Degrees of the rim to fill, from 0 to 360.
     */
    public void setProgress(int degrees) {
        mSpinning = false;
        mProgress = degrees;
        invalidate();
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    public void startSpinning() {
        mSpinning = true;
        invalidate();
    }

    public void stopSpinning() {
        mSpinning = false;
        mProgress = 0;
        invalidate();
    }

    private float dp(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
