/*
 * A ViewPager that asks its parent not to intercept on every touch event it handles, so horizontal
 * swipes reach it even inside another scrolling container. After setIntercept(false) it also
 * listens to its own touches and records how far each gesture moved.
 */
package cbc.ali.tool;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * 
 * @描述: 嵌套在gallery中无法响应左右滑动，让父gallery禁止拦截
 */
public class ChildViewPager extends ViewPager implements View.OnTouchListener {
	private boolean isIntercept = true;// true 为禁止

	private float xDown, yDown;

	public int distanceX, distanceY;

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChildViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDown = event.getRawX();
			yDown = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			float xup = event.getRawX();
			float yup = event.getRawY();
			// Raw screen coordinates are used: a press at x 100 lifted at x 40 leaves distanceX at
			// -60.
			distanceX = (int) (xup - xDown);
			distanceY = (int) (yup - yDown);
			break;
		}
		// Returning false lets the pager still handle the touch itself.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}

	public void setIntercept(boolean isIntercept) {
		this.isIntercept = isIntercept;
		if (!this.isIntercept) {
			setOnTouchListener(this);
		}
	}

}
