/*
 * Intercepts every touch gesture while a click listener is set, so the layout handles the whole
 * tap instead of its children.
 */
package com.ixmevex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * While it has a click listener, every touch goes to this layout, so a tap on any child is its
 * click. Without one, touches reach the children as usual.
 */
public class ClickableFrameLayout extends FrameLayout {

	public ClickableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return hasOnClickListeners();
	}
}
