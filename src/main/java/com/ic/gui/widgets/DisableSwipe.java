/*
 * A ViewPager whose swiping enableSwipe turns off and on; swiping starts enabled.
 */
package com.ic.gui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisableSwipe extends ViewPager {

    private boolean enableSwipe = true;

    public DisableSwipe(Context context) {
        super(context);
    }

    public DisableSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (enableSwipe) {
            return super.onTouchEvent(ev);
        }
        // When disabled, the pager neither consumes touches nor intercepts them, so child views
        // still get their own events.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (enableSwipe) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    public void enableSwipe(boolean enable) {
        enableSwipe = enable;
    }
}
