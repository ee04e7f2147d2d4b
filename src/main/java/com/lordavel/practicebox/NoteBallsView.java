package com.lordavel.practicebox;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;

/**
 * Draws a grid of circular balls, one per result value, sized from the measured view. Result 0
 * shows the m_nn icon, codes 100002 and above show no icon and use the undefined colors, and any
 * other value shows m_nw plus an arc unless it lies in 10000..100002.
 */
public class NoteBallsView extends View {

    /** Index used when no ball is the current one */
    public static final int NO_CURRENT_BALL = -1;

    /**
     * Shared by all instances and filled only by the first constructor: eight pale hues and a
     * matching note bitmap for each.
     */
    protected static int[] mBgColors;
    protected static Bitmap[] mBgNotes;

    /** Scale multiplier of the currently selected ball */
    protected float CURRENT_BALL_SCALE = 1.06F;

    /** Base spacing between balls in % of the ball's diameter */
    protected float BALL_MARGIN_FACTOR = 0.25F;

    /** Diameter in pixels */
    protected int BALL_SIZE;
    protected int BALL_SIZE_AND_MARGIN;

    /** Radius and margin in pixels */
    protected int mBallRadius;
    protected int BALL_MARGIN;

    /**
     * Starts with length 1, so a first setGuessResults with any other length triggers
     * precomputeGeometry.
     */
    protected int[] mResults = new int[1];

    /** How many balls will be displayed */
    protected int nbOfVisibleBalls = 0;

    protected int totalNbOfBalls;

    /** The ball drawn slightly larger than the others */
    protected int mCurrentBall = NO_CURRENT_BALL;

    /** Painter */
    protected Paint mPaint = new Paint();

    /** Color used for notes */
    protected int mMainColor = Color.BLACK;
    /**
     * Shared color for the text of balls with a nonzero result below 100002.
     */
    protected static int static_correctionColor;
    protected int mBackgroundColor = Color.WHITE;
    protected int mUndefinedBackgroundColor = Color.TRANSPARENT;

    /** The row length is rounded to a multiple of this value */
    protected int mRowBase = 1;

    /** Number of rows of balls */
    protected int mColumnLength;

    /** Number of balls within a row; Helps calculating BALL_SIZE and BALL_MARGIN */
    protected int mRowLength;

    /** Center of the first ball: X per row and Y of the first row */
    protected int[] mStartX;
    protected int startY;

    protected static Bitmap static_nn;
    protected static Bitmap static_nb;
    protected static Bitmap static_nw;
    protected Bitmap m_nn;
    protected Bitmap m_nb;
    protected Bitmap m_nw;

    /** Rect for dimensions of the image to be drawn */
    protected Rect mSrcRect;

    /**
     * Rect for position and dimension of the note icon to be drawn or placed over a gradient ball
     */
    protected RectF mDstRect;
    protected RectF mDstRectScaled;

    // Handling undefined notes
    protected int mUndefinedMainColor = Color.GRAY;

    /** surrounding circle */
    protected RectF mOutOfTuneOval;
    protected RectF mOutOfTuneOvalScaled;
    protected float mStrokeWidth;
    protected float mHalfStrokeWidth;

    protected int mTextHeight;

    private boolean mMakeItSquare = false;

    private int mStartIndex = 0;
    /**
     * Number of empty slots placed before the first ball when starting from the end. It shifts
     * every ball's grid position.
     */
    private int mIndexAdjuster = 0;
    private boolean mStartFromEnd = false;
    private int mShowNotesTextNb = 0;
    private int[] mMainColors = null;
    private Bitmap[] mBg = null;
    private boolean mMulticolor = false;
    /**
     * Text width and size at the paint's default size. They are the reference for scaling the text
     * to the icon width.
     */
    protected final int mOriginalTextWidth;
    protected final float mOriginalTextSize;
    private float mTextSize;

    // Text to be written inside the note balls
    protected String[] mBallsText;

    public NoteBallsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Shared bitmaps and colors are only created once for all views
        if (static_nb == null) {
            // Mutable so the decoded pixels can be modified afterwards.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            static_nb = BitmapFactory.decodeResource(context.getResources(), R.drawable.nb8,
                    options);
            static_nn = BitmapFactory.decodeResource(context.getResources(), R.drawable.nn8,
                    options);
            static_nw = BitmapFactory.decodeResource(context.getResources(), R.drawable.nw8,
                    options);

            static_correctionColor = ContextCompat
                    .getColor(context, com.lordavel.practicebox.R.color.colorAccent);

            mBgColors = new int[8];
            mBgNotes = new Bitmap[mBgColors.length];
            for (int i = 0; i < mBgColors.length; i++) {
                // Integer division spreads hues evenly, e.g. i = 3 gives 1080 / 8 = 135 degrees. A
                // saturation of 0.07 keeps them close to white.
                mBgColors[i] = Color.HSVToColor(new float[]{360 * i / mBgColors.length, 0.07f, 1});
                // Each entry is decoded separately so that each can carry its own color.
                mBgNotes[i] = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.nn8, options);
                Misc.changeColor(mBgNotes[i], mBgColors[i]);
            }
        }
        m_nb = static_nb;
        m_nn = static_nn;
        m_nw = static_nw;
        // Spans the whole bitmap. NoteButton replaces it for its own image.
        mSrcRect = new Rect(0, 0, static_nn.getWidth(), static_nn.getHeight());

        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Measured before initXML, while the paint still has its default text size.
        mOriginalTextWidth = getTextBounds().width();
        mOriginalTextSize = mPaint.getTextSize();
        initXML(context, attrs);
    }

    private void initXML(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NoteBallsView,
                0, 0);

        try {
            // Letters in the result pattern stand for special result codes
            String resultString = a.getString(R.styleable.NoteBallsView_ballResults);
            int currentResult = a.getInt(R.styleable.NoteBallsView_selectedBall, NO_CURRENT_BALL);
            if (resultString != null) {
                String[] results = Misc.parsePatternValues(resultString, null);
                for (int i = 0; i < results.length; i++) {
                    // Letters become numeric codes before integer parsing. Codes from 100002 up
                    // draw no icon, and 100001 draws no arc.
                    results[i] = results[i].replace("U", String.valueOf(100002));
                    results[i] = results[i].replace("H", String.valueOf(100003));
                    results[i] = results[i].replace("L", String.valueOf(100004));
                    results[i] = results[i].replace("T", String.valueOf(100001));
                }

                int[] resultValues = Misc.parseIntArray(results);
                setGuessResults(resultValues, resultValues.length, currentResult);
            }

            int circleColor = a.getColor(R.styleable.NoteBallsView_circleColor, Color.WHITE);
            int noteColor = a.getColor(R.styleable.NoteBallsView_noteColor, circleColor);
            // A white circle color leaves the defaults untouched. The note color falls back to the
            // circle color.
            if (circleColor != Color.WHITE) {
                setColor(noteColor, circleColor, circleColor);
            }

            boolean isColoredBG = a.getBoolean(R.styleable.NoteBallsView_useColoredBackground, false);
            if (isColoredBG) {
                setupBackground(this);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Decodes a fresh m_nn on every call so the shared static bitmap is never recolored. noteColor
     * tints the icon, strokeColor becomes the main color.
     */
    public void setColor(int noteColor, int strokeColor, int undefinedColor) {
        // Controls the color of the circles and of the inner note icon
        mUndefinedMainColor = undefinedColor;
        mMainColor = strokeColor;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;

        m_nn = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.nn8, options);
        Misc.changeColor(m_nn, noteColor);
        invalidate();
    }

    protected Rect getTextBounds() {
        Rect bounds = new Rect();

        // The width of the first two characters is the reference for text scaling.
        mPaint.getTextBounds(MusicEngine.Note.Cd.toString(), 0, 2, bounds);
        return bounds;
    }

    /**
     * Sets the text drawn inside the balls
     *
     * @param notesString Text that should be written within each note
     */
    public void setBallsText(String[] notesString) {
        mBallsText = notesString;
        invalidate();
    }

    public void setRowBase(int rowBase) {
        mRowBase = rowBase;
    }

    // Setters
    public void setCurrentIndex(int currentResult) {
        mCurrentBall = currentResult;

        invalidate();
    }

    public void setGuessResults(int[] results, int nbOfResults, int currentIndex) {
        nbOfVisibleBalls = nbOfResults;
        mCurrentBall = currentIndex;
        // Layout is recomputed only when the array length changes. An array of equal length reuses
        // the previous geometry.
        boolean newLength = results.length != mResults.length;
        mResults = results;

        if (newLength) {
            precomputeGeometry();
        }

        invalidate();
    }

    public void setStartIndex(int startIndex) {
        mStartIndex = startIndex;

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        precomputeGeometry();
    }

    public void setCurrentBallScale(float scale) {
        CURRENT_BALL_SCALE = scale;
        precomputeGeometry();
    }

    /**
     * Example: a 400x200 view with 8 results gives ratio 2, rows of round(sqrt(4)) = 2 and
     * ceil(8/2) = 4 columns, swapped to 4x2. BALL_SIZE = min(200/2.75, 400/5.25) = min(72, 76) =
     * 72.
     */
    protected void precomputeGeometry() {
        // Nothing to lay out before the view is measured or when there are no results
        if (getMeasuredHeight() <= 0 || getMeasuredWidth() <= 0 || mResults.length <= 0) {
            return;
        }

        totalNbOfBalls = mResults.length;

        float widthHeightRatio = (float) getMeasuredWidth() / (float) getMeasuredHeight();

        // The grid is based on all results, not only on the visible ones
        mRowLength = (int) Math.round(Math.sqrt(totalNbOfBalls / widthHeightRatio));
        // Rounds to a multiple of mRowBase and never goes below it, e.g. base 4 and 6 gives
        // round(1.5) * 4 = 8.
        mRowLength = Math.max(mRowBase, mRowBase * Math.round(mRowLength / (float) mRowBase));
        mColumnLength = (int) Math.ceil((totalNbOfBalls / (float) mRowLength));

        // Schedule everything within a single row
        if (mColumnLength == 1) {
            // A single row holds every ball, even if that exceeds the computed row length.
            mRowLength = totalNbOfBalls;
        }

        // Swaps row and col size if needed
        int longestDim = Math.max(mRowLength, mColumnLength);
        int shortestDim = Math.min(mRowLength, mColumnLength);
        // In landscape the longer dimension runs along a row, otherwise down the columns.
        if (widthHeightRatio >= 1.0f) {
            mRowLength = longestDim;
            mColumnLength = shortestDim;
        } else {
            mRowLength = shortestDim;
            mColumnLength = longestDim;
        }

        // n balls need n + 1 margins, counting both outer edges.
        BALL_SIZE = Math.min(
                (int) (getMeasuredHeight() / (mColumnLength + (mColumnLength + 1) * BALL_MARGIN_FACTOR)),
                (int) (getMeasuredWidth() / (mRowLength + (mRowLength + 1) * BALL_MARGIN_FACTOR)));
        // Note balls should be circles, so use the same width for both axis

        mBallRadius = BALL_SIZE / 2;

        BALL_MARGIN = (int) (BALL_SIZE * BALL_MARGIN_FACTOR);
        BALL_SIZE_AND_MARGIN = BALL_SIZE + BALL_MARGIN;

        // Square mode fills the height with as many rows as fit and repeats the existing results
        // cyclically. mResults is replaced, so later length checks compare against the new length.
        if (mMakeItSquare) {
            int org = mResults.length;
            mColumnLength = (getMeasuredHeight()) / (BALL_SIZE + BALL_MARGIN);
            nbOfVisibleBalls = mRowLength * mColumnLength;
            mResults = Arrays.copyOf(mResults, nbOfVisibleBalls);
            for (int i = 0; i < mResults.length; i++) {
                mResults[i] = mResults[i % org];
            }
        }

        // Outer margins are excluded, so the grid is centered in the view.
        int totalWidth = mRowLength * BALL_SIZE + (mRowLength - 1) * BALL_MARGIN;
        int totalHeight = mColumnLength * BALL_SIZE + (mColumnLength - 1) * BALL_MARGIN;
        int startX = (getMeasuredWidth() - totalWidth) / 2 + BALL_SIZE / 2;
        startY = (getMeasuredHeight() - totalHeight) / 2 + BALL_SIZE / 2;
        mStartX = new int[mColumnLength];
        Arrays.fill(mStartX, startX);

        // Shift the incomplete row so that its balls stay centered
        int missingBalls = mRowLength * mColumnLength - mResults.length;
        int missingSpace = missingBalls * (BALL_SIZE + BALL_MARGIN);
        if (mStartFromEnd) {
            mIndexAdjuster = missingBalls;
            mStartX[0] -= missingSpace / 2;
        } else {
            mStartX[mColumnLength - 1] += missingSpace / 2;
        }

        // Scales the icon so that its larger side is 75% of the ball diameter.
        float ratio =
                Math.max((float) mSrcRect.height() / BALL_SIZE, (float) mSrcRect.width() / BALL_SIZE)
                        / 0.75f;
        mDstRect = new RectF(0, 0, mSrcRect.width() / ratio, mSrcRect.height() / ratio);
        mDstRectScaled = new RectF(0, 0, CURRENT_BALL_SCALE * mSrcRect.width() / ratio,
                CURRENT_BALL_SCALE * mSrcRect.height() / ratio);
        // Text size grows linearly with the icon width relative to the reference width.
        mTextSize = mOriginalTextSize * (mDstRect.width() / mOriginalTextWidth);

        mPaint.setTextSize(mTextSize);
        mTextHeight = getTextBounds().height();

        // The stroke is 7% of the diameter. The out-of-tune arc uses half of it.
        mStrokeWidth = 0.07f * BALL_SIZE;
        mHalfStrokeWidth = mStrokeWidth * 0.5f;
        // Oval slightly larger than the ball, used for the out-of-tune arc
        mOutOfTuneOval = new RectF(0, 0, BALL_SIZE + 2 * mStrokeWidth, BALL_SIZE + 2 * mStrokeWidth);
        mOutOfTuneOvalScaled = new RectF(0, 0,
                CURRENT_BALL_SCALE * (BALL_SIZE + 2 * mStrokeWidth),
                CURRENT_BALL_SCALE * (BALL_SIZE + 2 * mStrokeWidth));

        // Multicoloring
        if (mMulticolor) {
            // Colors are picked at random on every layout, so they change whenever the size
            // changes.
            mMainColors = new int[mResults.length];
            mBg = new Bitmap[mResults.length];

            for (int i = 0; i < mMainColors.length; i++) {
                int rand = (int) (Math.random() * mBgColors.length);
                mMainColors[i] = mBgColors[rand];
                mBg[i] = mBgNotes[rand];
            }
        }
    }

    public void makeItSquare() {
        mMakeItSquare = true;
        invalidate();
    }

    public void startFromEnd() {
        mStartFromEnd = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before the first layout.
        if (mRowLength == 0 || mColumnLength == 0) {
            return;
        }

        // Balls before mStartIndex are skipped, but the following balls keep their grid positions.
        for (int i = mStartIndex; i < nbOfVisibleBalls; i++) {
            RectF outOfTuneOval = mOutOfTuneOval;
            RectF destRect = mDstRect;
            float sw = mStrokeWidth;
            float hsw = mHalfStrokeWidth;
            int radius = mBallRadius;
            float ts = mTextSize;
            int th = mTextHeight;

            // The current ball grows around the same center. The int values radius and th are
            // truncated after scaling.
            if (i == mCurrentBall) {
                outOfTuneOval = mOutOfTuneOvalScaled;
                destRect = mDstRectScaled;
                sw *= CURRENT_BALL_SCALE;
                hsw *= CURRENT_BALL_SCALE;
                radius *= CURRENT_BALL_SCALE;
                ts *= CURRENT_BALL_SCALE;
                th *= CURRENT_BALL_SCALE;
            }
            // Origin starts in the left top corner so use the center of the ball instead
            int column = (mIndexAdjuster + i) % mRowLength;
            int row = (mIndexAdjuster + i) / mRowLength;
            int x = mStartX[row] + BALL_SIZE_AND_MARGIN * column;
            int y = startY + BALL_SIZE_AND_MARGIN * row;
            int res = mResults[i];

            Bitmap bm;
            // Multicolor backgrounds use their per-ball note bitmap in place of m_nn.
            if (res == 0) {
                if (mBg != null) {
                    bm = mBg[i];
                } else {
                    bm = m_nn;
                }
            } else if (res >= 100002) {
                bm = null;
            } else {
                bm = m_nw;
            }

            int mainColor;
            int backgroundColor;
            if (res >= 100002) {
                mainColor = mUndefinedMainColor;
                backgroundColor = mUndefinedBackgroundColor;
            } else {
                if (mMainColors != null) {
                    mainColor = mMainColors[i];
                } else {
                    mainColor = mMainColor;
                }
                backgroundColor = mBackgroundColor;
            }

            // Draw the background circle
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(backgroundColor);
            canvas.drawCircle(x, y, radius, mPaint);

            // Text replaces the icon for the first mShowNotesTextNb balls with a nonzero result.
            // mBallsText needs an entry for each of these indices.
            if (i < mShowNotesTextNb && res != 0
                    && mBallsText != null) {
                if (res < 100002) {
                    mainColor = static_correctionColor;
                }

                mPaint.setStrokeWidth(0);
                mPaint.setColor(mainColor);
                mPaint.setTextSize(ts);
                canvas.drawText(mBallsText[i], x, th / 2 + y, mPaint);
            } else {
                // Draw the note over the center of the ball
                if (bm != null) {
                    // destRect is shared by all balls, so it is repositioned before every draw.
                    destRect.offsetTo(x - destRect.width() / 2, y - destRect.height() / 2);
                    mPaint.setColor(Color.BLACK);
                    canvas.drawBitmap(bm, mSrcRect, destRect, mPaint);
                }
            }

            // Draw the surrounding stroke of the circle
            mPaint.setStrokeWidth(sw);
            mPaint.setColor(mainColor);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(x, y, radius, mPaint);

            // Draw an arc to display the result as too high or too low
            if (res == 0 || (res >= 10000 && res <= 100002)) {
                continue;
            }

            // Angles go clockwise starting at the right side (east): the arc is drawn on the
            // upper side if the note was too high and on the lower side otherwise
            boolean tooHigh = res > 0 && res != 100004;
            // 120 degree arcs: 210 to 330 lies on top and 30 to 150 lies underneath.
            int angle = tooHigh ? 210 : 30;
            mPaint.setStrokeWidth(hsw);

            // Move the oval so that it is touching the note ball
            outOfTuneOval.offsetTo(x - outOfTuneOval.width() / 2, y - outOfTuneOval.height() / 2);
            canvas.drawArc(outOfTuneOval, angle, 120, false, mPaint);
        }
    }

    /**
     * The activity's layout must contain the views backgroundResults and backgroundResultsFrame.
     */
    public static void setupBackground(Activity context) {
        NoteBallsView backgroundResults = (NoteBallsView) context.findViewById(R.id.backgroundResults);
        final FrameLayout backgroundResultsFrame
                = (FrameLayout) context.findViewById(R.id.backgroundResultsFrame);
        backgroundResultsFrame.setEnabled(true);

        setupBackground(backgroundResults);
    }

    /**
     * mMulticolor is set before setGuessResults so that the layout creates the random colors.
     * Square mode takes effect at the next geometry computation.
     */
    private static void setupBackground(NoteBallsView ballsView) {
        int[] res = new int[120];
        Arrays.fill(res, 0);
        ballsView.mMulticolor = true;
        ballsView.setGuessResults(res, res.length, NO_CURRENT_BALL);
        ballsView.makeItSquare();
    }

    public void setShowNoteText(int nbOfNotes) {
        mShowNotesTextNb = nbOfNotes;
        invalidate();
    }
}
