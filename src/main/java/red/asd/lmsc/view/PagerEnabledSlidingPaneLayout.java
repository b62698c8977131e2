/*
 * A `SlidingPaneLayout` whose drag gestures can be turned off. While `prohibitSideslip` is true,
 * move events are neither intercepted nor handled by the pane, so dragging cannot slide it. Other
 * actions such as down and up still reach the base class.
 */
package red.asd.lmsc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

//可禁止手势侧滑的侧滑布局
public class PagerEnabledSlidingPaneLayout extends SlidingPaneLayout {

    /**
     * Starts `true`, so dragging is blocked until `setProhibitSideslip(false)` is called.
     */
    private boolean prohibitSideslip = true;

    public PagerEnabledSlidingPaneLayout(Context context) {
        super(context, null);
    }

    public PagerEnabledSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public PagerEnabledSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean getProhibitSideslip(){
        return prohibitSideslip;
    }

    public void setProhibitSideslip(boolean prohibitSideslip) {
        this.prohibitSideslip = prohibitSideslip;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning `false` on move leaves the event to the children instead of letting the pane
        // take over the drag.
        if(MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_MOVE && prohibitSideslip){
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The same check in `onTouchEvent` stops the pane from acting on moves it receives
        // directly.
        if(MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_MOVE && prohibitSideslip){
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
