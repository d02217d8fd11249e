/*
 * A SlidingPaneLayout that only considers intercepting drags which began within 50 pixels of its
 * left edge, leaving other moves to its children.
 */
package com.lanratra.ibraceletplus.smartwristband2.widget;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlidingPaneLayoutEx extends SlidingPaneLayout {
	private  float xLast; 

	
	public SlidingPaneLayoutEx(Context context) {
		super(context);
	}
	
	public SlidingPaneLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SlidingPaneLayoutEx(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * 按下位置离左边缘超过50像素时，不拦截滑动事件
     */
    @Override  
    public boolean onInterceptTouchEvent(MotionEvent event) {  
       switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		     xLast = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// xLast holds the ACTION_DOWN x for the whole gesture, and 50 is in raw pixels, not
			// dp.
			if(xLast > 50){
				return false;
			}
			break;
		}
       return super.onInterceptTouchEvent(event);  
    }  
}
