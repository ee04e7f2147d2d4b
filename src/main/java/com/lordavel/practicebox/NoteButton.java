package com.lordavel.practicebox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

/**
 * A single-ball button that draws a grey shadow note, then the colored note shifted up and left on
 * top of it.
 */
public class NoteButton extends NoteBallsView {
    private static Bitmap shadow_note;
    private static Bitmap colored_bm;
    private int mClickedCover;

    public NoteButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Set before any layout, so the button's ball nearly fills the view.
        BALL_MARGIN_FACTOR = 0.1f;

        initLogo(context);

        // Without setting this, onTouchEvent will never get called
        setClickable(true);

        // A single ball holds the logo
        setGuessResults(new int[]{0}, 1, NO_CURRENT_BALL);
    }

    public void initLogo(Context context) {
        mMainColor = ContextCompat.getColor(context, R.color.colorAccent);
        mClickedCover = ContextCompat.getColor(context, R.color.clickedCover);

        // The shared bitmaps are only created once for all buttons
        if (shadow_note == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true; // so bitmaps can have their colors changed

            shadow_note = BitmapFactory.decodeResource(context.getResources(), R.drawable.note_hd,
                    options);
            Misc.changeColor(shadow_note, Color.GRAY);

            colored_bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.note_hd,
                    options);
            Misc.changeColor(colored_bm, mMainColor);
        }
        // Matches the source rect to the note_hd image instead of the inherited one.
        mSrcRect = new Rect(0, 0, shadow_note.getWidth(), shadow_note.getHeight());
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // Fields are swapped between two base draws. Only mMainColor is restored; m_nn and
        // mBackgroundColor keep the values of the second pass.
        int mainColorOrg = mMainColor;

        // Draw shadow around the button
        m_nn = shadow_note;
        mMainColor = Color.GRAY;
        mBackgroundColor = Color.TRANSPARENT;
        super.onDraw(canvas);

        // Displace the note inside the button when pressed
        int translationFactor = isPressed() ? (int) (mStrokeWidth / -7.0f) : (int) (mStrokeWidth
                / -5.0f);
        canvas.translate(translationFactor, translationFactor);

        // Draw main colored note on top of the shadow
        m_nn = colored_bm;
        mMainColor = mainColorOrg;
        mBackgroundColor = Color.argb(230, 255, 255, 255);
        super.onDraw(canvas);

        // Overlay the note with a colored transparent circle when clicked
        if (isPressed()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mClickedCover);

            // Overlay the transparent circle over the single ball of the button
            canvas.drawCircle(mStartX[0], startY, BALL_SIZE / 2, mPaint);
        }

        // Undoes the translation for later drawing on this canvas.
        canvas.restore();
    }
}
