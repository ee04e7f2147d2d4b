package com.lordavel.practicebox;

import java.util.Arrays;

/**
 * Random generator. Generates random numbers in range
 *
 * Each may be weighted using custom scheme where differences between consecutive elements
 * will have higher probability
 */
public class Random
{
    /**
     * Marks the uniform mode when set in mMax, and "nothing picked yet" in the last-index fields.
     */
    private static final int NOT_USING = -1;

    private final int mMax;

    private int mLastIndex = NOT_USING;
    private int mBeforeLastIndex = NOT_USING;

    private final int mWeights[];
    private final int mMoveWeights[];
    private final boolean mHaveZeroWeight;

    public Random(int max)
    {
        mMax = max;
        mMoveWeights = null;
        mWeights = null;
        mHaveZeroWeight = false;
    }

    /**
     * Option i is picked with weights[i] times the move weight for its distance from the last
     * pick. Without a zero-move entry, moveWeights[0] is distance 1, so there is one more option
     * than moves. Either array may be null, not both.
     */
    public Random(int weights[], int moveWeights[], boolean haveZeroWeight)
    {
        if (weights != null)
        {
            mWeights = weights;
        }
        else
        {
            // +1 is for zero weight
            mWeights = new int[(haveZeroWeight ? 0 : 1) + moveWeights.length];
            Arrays.fill(mWeights, 1);
        }

        if (moveWeights != null)
        {
            mMoveWeights = moveWeights;
            mHaveZeroWeight = haveZeroWeight;
        }
        else
        {
            // -1 is for zero weight which is not provided
            mMoveWeights = new int[mWeights.length - 1];
            Arrays.fill(mMoveWeights, 1);
            mHaveZeroWeight = false;
        }

        mMax = NOT_USING;
    }

    public int getOptionsCount()
    {
        return mMax == NOT_USING ? mWeights.length : mMax;
    }

    public int getNext()
    {
        return getNext(Mode.NORMAL);
    }

    public int getNext(Mode mode)
    {
        int ret;

        if (mMax == NOT_USING)
        {
            // Before any pick there is no move to weight.
            int moveWeights[] = mLastIndex == NOT_USING ? null : getMoveWeightsForIndex(mMoveWeights, mLastIndex, mHaveZeroWeight);
            int weights[];

            if (mode == Mode.NORMAL && moveWeights != null)
            {
                weights = Misc.arrayMultiply(mWeights, moveWeights, 2);

                // Lower probability
                if (mBeforeLastIndex != NOT_USING)
                {
                    // Integer halving: a weight of 1 becomes 0, so that option is excluded. This
                    // discourages going straight back, as in 2, 5, 2.
                    weights[mBeforeLastIndex] /= 2;
                }
            }
            else
            {
                // Base weights only, so the last option may repeat.
                weights = mWeights;
            }

            double summedWeights[] = getSummedWeights(weights);

            ret = getRandom(summedWeights);
        }
        else
        {
            // With one option or fewer there's nothing else to pick
            if (mMax <= 1)
            {
                // Returns without updating the last indices.
                return 0;
    }
    
            do
            {
                // With mMax of at least 2 the loop ends, and the initial -1 never matches.
                ret = (int)(Math.random() * mMax);
            }
            // Keep trying until really different
            while (ret == mLastIndex);
        }

        mBeforeLastIndex = mLastIndex;
        mLastIndex = ret;

        return ret;
    }

    /**
     * Records v as if drawn, so the next pick is weighted and avoided relative to it.
     */
    public int fakeNext(int v)
    {
        mBeforeLastIndex = mLastIndex;
        mLastIndex = v;
        return v;
    }

    private static int[] getMoveWeightsForIndex(int moves[], int index, boolean haveZeroMove)
    {
        // +1 is for zero move when it is not provided
        int weights[] = new int[moves.length + (haveZeroMove ? 0 : 1)];

        // If zero move is not there, shift all the indices by 1
        int zeroMoveIndex = haveZeroMove ? 0 : 1;

        // The current index itself gets no weight
        for (int i = 0; i < weights.length; i++)
        {
            // Example: moves {4,2,1}, no zero move, index 1 gives {4,0,4,2}.
            weights[i] = i == index ? 0 : moves[Math.abs(i - index) - zeroMoveIndex];
        }

        return weights;
    }

    /**
     * Running totals: {2,0,3} gives {2,2,5}, so a zero weight adds no span of its own.
     */
    public static double[] getSummedWeights(int W[])
    {
        double s[] = new double[W.length];

        int sum = 0;
        int j = 0;

        for (int w : W)
        {
            sum += w;
            s[j++] = sum;
        }

        return s;
    }

    public static int getRandom(double W[])
    {
        double r = Math.random() * W[W.length - 1];
        int i = Arrays.binarySearch(W, r);
        // A miss returns -(insertion point) - 1, so index is the first total above r. Example:
        // {2,2,5} with r = 3.1 gives 2.
        int index = (i + 1) * -1;
        return index;
    }

    public enum Mode
    {
        NORMAL,
        IGNORE_MOVE
    }
}
