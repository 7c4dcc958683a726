/*
 * A relative layout that turns a touch gesture passing through it into a click on itself, while
 * still handing events on to its children. It logs every action it sees, marks ACTION_DOWN, and
 * calls performClick on the next ACTION_UP.
 */
package com.dalrorio.pm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.dalrorio.pm.util.Logger;

public class InterceptRelativeLayout extends RelativeLayout {

    /**
     * Set on ACTION_DOWN, so an ACTION_UP with no earlier down seen here fires no click.
     */
    private boolean touchStarted = false;

    public InterceptRelativeLayout(Context context) {
        super(context);
    }

    public InterceptRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        Logger.log("onInterceptTouchEvent:" + ev.getAction());
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchStarted = true;
        }else if (ev.getAction() == MotionEvent.ACTION_UP && touchStarted) {
            performClick();
            touchStarted = false;
        }
        // Leaves the intercept decision to the parent class instead of making its own.
        return super.onInterceptTouchEvent(ev);
    }
}
