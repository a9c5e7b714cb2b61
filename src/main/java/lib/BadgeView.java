/*
 * Shows a rounded red badge with bold, white, centred text. When it is built around a target view,
 * init styles it and applyTo puts a new FrameLayout into the target's slot in its parent, moves
 * the target inside it, and adds the badge on top, hidden. show() then builds top-right
 * FrameLayout params from the stored position and margins and makes the badge visible. A badge
 * declared in a layout skips that step and keeps the layout's params. The position and margin
 * setters only store values, so they take effect at the next show().
 */
package lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small text badge (a count, "new!", or a dot when the text is a space). Built with a target
 * view, it wraps the target in a FrameLayout and sits over its top-right corner, hidden until
 * show(). Declared in a layout, it is an ordinary view placed by that layout.
 */
public class BadgeView extends TextView {

    /**
     * This is the only position applyLayoutParams handles; any other value leaves the badge with
     * plain wrap-content FrameLayout params and no margins.
     */
    public static final int POSITION_TOP_RIGHT = 2;

    private static final int DEFAULT_MARGIN_DIP = 5;
    private static final int DEFAULT_LR_PADDING_DIP = 5;
    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#E53935");

    /**
     * Null for a badge declared in a layout; show() checks it to decide whether to replace the
     * layout params.
     */
    private View mTarget;
    private int mBadgePosition = POSITION_TOP_RIGHT;
    private int mBadgeMarginH;
    private int mBadgeMarginV;

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null);
    }

    public BadgeView(Context context, View target) {
        super(context);
        init(target);
    }

    private void init(View target) {
        // Both margins start at 5 dip converted to pixels; at density 1.5 that is 7.5, truncated
        // to 7.
        mBadgeMarginH = dipToPixels(DEFAULT_MARGIN_DIP);
        mBadgeMarginV = mBadgeMarginH;

        setTypeface(Typeface.DEFAULT_BOLD);
        int padding = dipToPixels(DEFAULT_LR_PADDING_DIP);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);

        GradientDrawable background = new GradientDrawable();
        background.setColor(DEFAULT_BADGE_COLOR);
        background.setCornerRadius(dipToPixels(DEFAULT_CORNER_RADIUS_DIP));
        setBackgroundDrawable(background);

        if (target != null) {
            applyTo(target);
        }
    }

    private void applyTo(View target) {
        mTarget = target;
        ViewParent parent = target.getParent();
        FrameLayout container = new FrameLayout(getContext());

        // The target's index and params are read before it is removed, so the container takes
        // exactly its old slot and size; the target then gets the container's default params.
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            int index = group.indexOfChild(target);
            group.removeView(target);
            group.addView(container, index, lp);
            container.addView(target);
        }

        // The badge is hidden before it is added, so nothing shows until show(); because it is
        // added after the target, it is drawn on top of it.
        setVisibility(View.GONE);
        container.addView(this);
    }

    /**
     * The params are rebuilt on each show(), so margin or position changes made since the last
     * show() apply.
     */
    private void applyLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (mBadgePosition == POSITION_TOP_RIGHT) {
            lp.gravity = Gravity.RIGHT | Gravity.TOP;
            lp.setMargins(0, mBadgeMarginV, mBadgeMarginH, 0);
        }

        setLayoutParams(lp);
    }

    public void show() {
        if (mTarget != null) {
            applyLayoutParams();
        }
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void setBadgePosition(int layoutPosition) {
        mBadgePosition = layoutPosition;
    }

    /**
     * Horizontal and vertical distance in pixels from the target's corner.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        // The values are pixels, not dip, and take effect at the next show().
        mBadgeMarginH = horizontal;
        mBadgeMarginV = vertical;
    }

    /**
     * The float result is cast, so fractions are dropped rather than rounded.
     */
    private int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }
}
