/*
 * Draws a grid of balls using NoteBallsView's layout, with a clef or one of three "x" images
 * inside each ball according to its value in mResults. precomputeGeometry sizes the images
 * relative to BALL_SIZE, and onDraw reuses those rectangles, moving them to each ball's centre
 * before drawing.
 */
package com.lordavel.practicebox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class CountdownView extends NoteBallsView {
    /**
     * Bitmaps are decoded once in the constructor and reused on every draw.
     */
    private final Bitmap m_x1, m_x2, m_x3, m_clef;
    private final Rect mClefSrcRect;
    private RectF mClefDstRect;

    public CountdownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        m_x1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.x1);
        m_x2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.x2);
        m_x3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.x3);
        m_clef = BitmapFactory.decodeResource(context.getResources(), R.drawable.clef_treble);
        // The three x images share one source rect and one destination rect, so they are drawn at
        // the same size.
        mSrcRect = new Rect(0, 0, m_x1.getWidth(), m_x2.getHeight());
        mClefSrcRect = new Rect(0, 0, m_clef.getWidth(), m_clef.getHeight());
    }
    @Override
    protected void precomputeGeometry() {
        super.precomputeGeometry();
        // Scale so the image's longer side fills half the ball; e.g. a 200x100 source with
        // BALL_SIZE 100 gives div = max(1, 2) / 0.5 = 4, and a 50x25 destination.
        float div = Math.max((float)mSrcRect.height() / BALL_SIZE, (float)mSrcRect.width() / BALL_SIZE) / 0.5f;
        mDstRect = new RectF(0, 0, mSrcRect.width() / div, mSrcRect.height() / div);
        // Same rule for the clef at three quarters of the ball: a 150x300 clef with BALL_SIZE 100
        // gives div = 3 / 0.75 = 4, and a 37.5x75 destination.
        div = Math.max((float)mClefSrcRect.height() / BALL_SIZE, (float)mClefSrcRect.width() / BALL_SIZE) / 0.75f;
        mClefDstRect = new RectF(0, 0, mClefSrcRect.width() / div, mClefSrcRect.height() / div);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // Balls are laid out row by row; with mRowLength 5, index 7 is row 1, column 2, and each
        // row starts at its own mStartX offset.
        for (int ballIndex = 0; ballIndex < nbOfVisibleBalls; ++ballIndex) {
            int col = ballIndex % mRowLength;
            int row = ballIndex / mRowLength;
            int xPos = (mStartX[row] + col * (BALL_SIZE + BALL_MARGIN));
            int yPos = startY + row * (BALL_SIZE + BALL_MARGIN);
            // Value -1 leaves the ball empty, 0 draws the clef and 1 to 3 draw the matching x
            // image; any other value also matches no case and leaves the ball empty.
            int detection = mResults[ballIndex];
            Bitmap res = null;
            Rect srcRect = null;
            RectF dstRect = null;
            switch (detection) {
                case -1:
                    break;
                case 0:
                    res = m_clef;
                    srcRect = mClefSrcRect;
                    dstRect = mClefDstRect;
                    break;
                case 1:
                    res = m_x1;
                    srcRect = mSrcRect;
                    dstRect = mDstRect;
                    break;
                case 2:
                    res = m_x2;
                    srcRect = mSrcRect;
                    dstRect = mDstRect;
                    break;
                case 3:
                    res = m_x3;
                    srcRect = mSrcRect;
                    dstRect = mDstRect;
                    break;
            }
            // Each ball is filled white first, then the image, then a black outline on top, so the
            // outline is never covered by the image.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(xPos, yPos, BALL_SIZE /2, mPaint);
            // The shared dstRect is moved to centre on this ball before each draw; a ball with no
            // detection (-1) stays empty.
            if (res != null) {
                dstRect.offsetTo(xPos - dstRect.width() / 2, yPos - dstRect.height() / 2);
                canvas.drawBitmap(res, srcRect, dstRect, mPaint);
            }
            mPaint.setStrokeWidth(mStrokeWidth);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(xPos, yPos, BALL_SIZE /2, mPaint);
        }
    }

}
