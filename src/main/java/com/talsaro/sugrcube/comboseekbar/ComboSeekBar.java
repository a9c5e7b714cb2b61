/*
 * Extends SeekBar by drawing a row of dots on the track, with labels in extra bottom padding, and
 * snapping the thumb to the nearest dot when the user lets go. _setAdapter turns a list of
 * Coordinate into Dot entries, sets the bar's max to the largest position and selects the first
 * dot. An internal listener is installed with super.setOnSeekBarChangeListener; the public setter
 * only stores the caller's listener, which the internal one forwards to, so snapping keeps working
 * whatever listener callers set.
 */
package com.talsaro.sugrcube.comboseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AdapterView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A seek bar with labelled dots. When a drag ends the thumb snaps to the nearest dot, which
 * becomes the selected dot, and the item click listener is told its index. Dot positions are on
 * the bar's scale, which runs up to the largest position given.
 */
public class ComboSeekBar extends SeekBar {

    /**
     * One dot: its position on the bar, its label and the time (seconds) it stands for.
     */
    public static class Coordinate {
        private int mPos;
        private String mLabel;
        /**
         * mTime is kept with the dot's data and read through getTime; the bar itself uses only
         * position and label.
         */
        private int mTime;

        public Coordinate(int pos, String label, int timeSec) {
            mPos = pos;
            mLabel = label;
            mTime = timeSec;
        }

        public int getTime() {
            return mTime;
        }
    }

    /**
     * A dot as shown: id is its index in the list given to _setAdapter.
     */
    public static class Dot {
        /**
         * id equals the dot's index in mDots, which lets nearestDot's result go straight to
         * setSelection.
         */
        public int id;
        public int pos;
        public String text;
    }

    private final List<Dot> mDots = new ArrayList<Dot>();
    private Dot mSelectedDot;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mLabelHeight;

    public ComboSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Labels get one and a half lines of font spacing, added to the bottom padding so the
        // track stays above them.
        mLabelHeight = (int) (mTextPaint.getFontSpacing() * 1.5f);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + mLabelHeight);

        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps before forwarding, so the caller's onStopTrackingTouch already sees the
                // dot's progress; the item click then reports that index as both position and id.
                int index = nearestDot(getProgress());
                if (index >= 0) {
                    setSelection(index);
                }
                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
                }
                if (index >= 0 && mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(null, ComboSeekBar.this, index, index);
                }
            }
        });
    }

    public void _setAdapter(List<Coordinate> coordinates) {
        mDots.clear();
        // max starts at 0, so with no dots or only negative positions the bar's max is 0 and
        // onDraw draws nothing.
        int max = 0;
        for (int i = 0; i < coordinates.size(); i++) {
            Coordinate c = coordinates.get(i);
            Dot dot = new Dot();
            dot.id = i;
            dot.pos = c.mPos;
            dot.text = c.mLabel;
            mDots.add(dot);
            max = Math.max(max, c.mPos);
        }
        setMax(max);
        mSelectedDot = null;
        if (!mDots.isEmpty()) {
            setSelection(0);
        }
        requestLayout();
        invalidate();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mOnSeekBarChangeListener = l;
    }

    public Dot getSelectedDot() {
        return mSelectedDot;
    }

    /**
     * Selects the dot at that index and moves the thumb to it.
     */
    public void setSelection(int index) {
        // Out-of-range indexes, including -1 from nearestDot on an empty list, leave the selection
        // unchanged.
        if (index < 0 || index >= mDots.size()) {
            return;
        }
        mSelectedDot = mDots.get(index);
        setProgress(mSelectedDot.pos);
        invalidate();
    }

    private int nearestDot(int progress) {
        int nearest = -1;
        int best = Integer.MAX_VALUE;
        for (Dot dot : mDots) {
            int d = Math.abs(dot.pos - progress);
            // Strict less-than keeps the earlier dot on a tie: with dots at 0, 50 and 100,
            // progress 75 is 25 from both 50 and 100 and picks 50.
            if (d < best) {
                best = d;
                nearest = dot.id;
            }
        }
        return nearest;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returning on max 0 also avoids dividing by zero in the position formula below.
        if (mDots.isEmpty() || getMax() <= 0) {
            return;
        }

        int left = getPaddingLeft();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float trackY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The label baseline sits in the padding band: content bottom plus the label height,
        // lifted by the descent so descenders stay inside the view.
        float textY = getHeight() - getPaddingBottom() + mLabelHeight - mTextPaint.descent();
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        int normalColor = isEnabled() ? Color.parseColor("#666666") : Color.parseColor("#AAAAAA");
        int selectedColor = isEnabled() ? Color.parseColor("#35AF6E") : Color.parseColor("#AAAAAA");

        for (Dot dot : mDots) {
            // Maps a position linearly onto the track: with left padding 20, track width 300 and
            // max 100, position 50 lands at x 170.
            float x = left + (float) width * dot.pos / getMax();
            boolean selected = dot == mSelectedDot;
            mDotPaint.setColor(selected ? selectedColor : normalColor);
            canvas.drawCircle(x, trackY, radius, mDotPaint);

            mTextPaint.setColor(selected ? selectedColor : normalColor);
            float half = mTextPaint.measureText(dot.text) / 2f;
            // Clamps the label's centre so half its width stays inside the view at both ends,
            // shifting labels of edge dots inward.
            float textX = Math.max(half, Math.min(getWidth() - half, x));
            canvas.drawText(dot.text, textX, textY, mTextPaint);
        }
    }
}
