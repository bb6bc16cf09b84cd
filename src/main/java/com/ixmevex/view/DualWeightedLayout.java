/*
 * Hosts exactly one child and sizes it to a percentage of this view's own size along the longer
 * axis, then centers it. The constructor reads the two percentages from XML attributes. onMeasure
 * turns them into exact child sizes, and onLayout centers the child using those measured sizes. A
 * view built in code keeps both weights at 100, so the child fills the whole view.
 */
package com.ixmevex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevex.wemxplayer2.R;

public class DualWeightedLayout extends ViewGroup {
	private static final String TAG = "DualWeightedLayout";
	/**
	 * Percentage of this view's width given to the child when width is at least height.
	 */
	private int mLandscapeWidthWeight = 100;
	/**
	 * Percentage of this view's height given to the child when height exceeds width.
	 */
	private int mPortraitHeightWeight = 100;
	
	public DualWeightedLayout(Context context) {
		super(context);
	}

	public DualWeightedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DualWeightedLayout, 0, 0);
		try {
			// Both weights default to 100 and are clamped to 0..100, so the child never exceeds
			// this view.
			mLandscapeWidthWeight = a.getInteger(R.styleable.DualWeightedLayout_landscapeWidthWeight, 100);
			if (mLandscapeWidthWeight < 0) {
				mLandscapeWidthWeight = 0;
			}
			if (mLandscapeWidthWeight > 100) {
				mLandscapeWidthWeight = 100;
			}
	
			mPortraitHeightWeight = a.getInteger(R.styleable.DualWeightedLayout_portraitHeightWeight, 100);
			if (mPortraitHeightWeight < 0) {
				mPortraitHeightWeight = 0;
			}
			if (mPortraitHeightWeight > 100) {
				mPortraitHeightWeight = 100;
			}
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); 

		// Only the spec sizes are read, not the modes, so an UNSPECIFIED spec yields whatever size
		// it carries.
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

		int childMaxWidth = maxWidth;
		int childMaxHeight = maxHeight;

		// Scale the child along the longer axis by the configured percentage
		boolean isPortrait = (maxHeight > maxWidth);
		// Equal sides count as landscape. For example, 1080x1920 with a portrait weight of 50
		// gives a child of 1080x960, and integer division truncates, so 1001 at 33 percent gives
		// 330.
		if (isPortrait) {
			childMaxHeight = (maxHeight * mPortraitHeightWeight) / 100;
		} else {
			childMaxWidth = (maxWidth * mLandscapeWidthWeight) / 100;
		}

		// More than one child is rejected here and again in onLayout, because only child 0 is
		// measured and placed.
		if (getChildCount() > 1) throw new AssertionError("Child count have to be one.");
		View view = getChildAt(0);
		// EXACTLY forces the child to the computed size whatever its own layout params request.
		view.measure(MeasureSpec.makeMeasureSpec(childMaxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childMaxHeight, MeasureSpec.EXACTLY));
		
		// This view always claims the full spec size, overriding what super.onMeasure set.
		setMeasuredDimension(maxWidth, maxHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int parentWidth = getMeasuredWidth();
		int parentHeight = getMeasuredHeight();

		if (getChildCount() > 1) throw new AssertionError("Child count have to be one.");
		View view = getChildAt(0);
		int measuredWidth = view.getMeasuredWidth();
		int measuredHeight = view.getMeasuredHeight();

		// Coordinates are relative to this view and ignore l, t, r and b. For a 1080x1920 parent
		// and a 1080x960 child, top is 480 and bottom is 1440.
		int layoutLeft = (parentWidth - measuredWidth) / 2;
		int layoutTop = (parentHeight - measuredHeight) / 2;
		int layoutRight = parentWidth - ((parentWidth - measuredWidth) / 2);
		int layoutBottom = parentHeight - ((parentHeight - measuredHeight) / 2);
		view.layout(layoutLeft, layoutTop, layoutRight, layoutBottom);
	}
}
