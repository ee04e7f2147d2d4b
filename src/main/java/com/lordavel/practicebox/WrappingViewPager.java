/*
 * A ViewPager whose height wraps its tallest child. onMeasure measures each child with unbounded
 * height, keeps the largest in mMaxHeight, then measures itself at exactly that height, repeating
 * while the child count changes. The maximum only grows until resetHeight clears it.
 */
package com.lordavel.practicebox;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WrappingViewPager extends ViewPager {


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount;
        do {
            childCount = getChildCount();

            for(int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // UNSPECIFIED lets each child report its natural height.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                mMaxHeight = Math.max(mMaxHeight, h);
            }

            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.EXACTLY));
            // we need that for layouts that inject views at runtime
        } while(childCount != getChildCount());
    }
    
    /**
     * Kept across measure passes, so a shorter page cannot shrink the pager on its own.
     */
    private int mMaxHeight = 0;

    public WrappingViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetHeight() {
        mMaxHeight = 0;
        invalidate();
    }
}
