/*
 * Draws a horizontal row of evenly spaced dots centred in the view, with the active dot drawn at
 * twice the radius in the accent colour, and reports which dot a touch lands nearest.
 * precomputeGeometry caches the dot size, the spacing and the start position once the view has a
 * measured size, and again whenever the dot count changes. onDraw and onTouchEvent both read those
 * cached values. Touches go to a replaceable listener that does nothing by default.
 */
package com.lordavel.practicebox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PageDotView extends View {

    protected Paint mPaint = new Paint();

    /**
     * Starts at 0, but the constructor sets 3 dots with the third one active.
     */
    private int mNbOfDots = 0;
    private int mActiveDot;
    private int mActiveColor;

    /**
     * These cached geometry fields are written only by precomputeGeometry. mStartX and mStartY are
     * used as the centre of the first circle.
     */
    private int mDotsInterspace;
    private int mDotsSize;
    private int mTotalDotsWidth;
    private int mStartX;
    private int mStartY;

    public interface  IntListener
    {
        void run(int a);
    }

    private IntListener mListener;

    public PageDotView(Context c, @Nullable AttributeSet xml)
    {
        super(c, xml);
        this.mActiveColor = ContextCompat.getColor(c, R.color.colorAccent);
        this.mNbOfDots = 3;
        this.mActiveDot = 2;
        setDotTouchListener(new IntListener() {
            @Override
            public void run(int a) {
                // no action by default
            }
        });
    }

    public void setDotTouchListener(IntListener l)
    {
        mListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Only the first pointer is read, and only its x position matters.
        MotionEvent.PointerCoords p = new MotionEvent.PointerCoords();
        e.getPointerCoords(0, p);

        float x = p.x;

        // index of the dot nearest to the touch position
        float nearest_index = (x - mStartX) / (float)mDotsInterspace;
        // Rounding picks the nearest dot centre, e.g. mStartX 100, spacing 80, x 230 gives 130 /
        // 80 = 1.625, which rounds to dot 2.
        int dot_index = Math.round(nearest_index);

        boolean rc = false;

        // A touch that rounds outside 0..mNbOfDots-1 falls back to the default View handling and
        // is not reported.
        if (dot_index >= 0 && dot_index < mNbOfDots)
        {
            mListener.run(dot_index);
            rc = true;
        }
        else
        {
            rc = super.onTouchEvent(e);
        }
        return rc;
    }

    public void setDotsNb(int dots)
    {
        boolean updated = false;
        // Geometry is recomputed only when the count really changes, but the view is redrawn in
        // both cases.
        if (dots != mNbOfDots) {
            mNbOfDots = dots;
            updated = true;
        }

        if (updated)
            precomputeGeometry();

        invalidate();
    }

    public void setActiveDot(int d)
    {
        // There is no range check; an index outside the dots leaves every dot drawn grey at the
        // small size.
        mActiveDot = d;
        invalidate();
    }

    private void precomputeGeometry()
    {
        // Skipped until the view is measured and there is at least one dot; in that case the
        // previous geometry stays.
        if (getMeasuredHeight() > 0 && getMeasuredWidth() > 0 && mNbOfDots > 0) {

            // The divisor grows until at least one spacing of margin is left on each side. With
            // height 60, width 300 and 3 dots, div 6 gives size 10, spacing 80 and start 70, which
            // is less than 80. Then div 7 gives size 8, spacing 64, total 128 and start 86, so the
            // loop stops.
            int div = 6;
            do {
                // dot size as a fraction of the height, shrunk until the dots fit
                mDotsSize = getMeasuredHeight() / div;
                // dots centers separated by 8x the dot size
                mDotsInterspace = 4 * 2 * mDotsSize;
                mTotalDotsWidth = Math.max(0, mNbOfDots - 1) * mDotsInterspace;
                mStartX = (getMeasuredWidth() - mTotalDotsWidth) / 2;
                mStartY = getMeasuredHeight() / 2 - mDotsSize / 2;
                div++;
            } while (mStartX < mDotsInterspace);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        precomputeGeometry();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0 ; i < mNbOfDots ; i++)
        {
            int x = mStartX + i * mDotsInterspace;
            int y = mStartY;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(i == mActiveDot ? mActiveColor : Color.LTGRAY);
            // The active dot has twice the radius of the others.
            canvas.drawCircle(x, y, ((i == mActiveDot) ? 2 : 1) * mDotsSize, mPaint);
        }
    }
}
