/*
 * A ViewPager whose swipe paging can be switched off. While the flag is false, both touch
 * overrides return false, so the pager neither takes touches from its children nor handles its
 * own, and drags do not change the page.
 */
package lib;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerControllScroll extends ViewPager {
    /**
     * Starts true, so the pager swipes like a normal ViewPager until setScrollble(false) is
     * called.
     */
    private boolean scrollble = true;

    public ViewPagerControllScroll(Context context) {
        super(context);
    }

    public ViewPagerControllScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollble) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (scrollble) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public boolean isScrollble() {
        return scrollble;
    }

    public void setScrollble(boolean scrollble) {
        this.scrollble = scrollble;
    }
}
