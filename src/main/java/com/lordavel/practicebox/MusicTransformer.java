/*
 * Builds an answer phrase from a question phrase in two stages, using the material given to
 * setupTransformation. First, each figure is repeated under every value of a pattern. Then the
 * whole patterned result is repeated under every value of a transposition pattern. A null pattern
 * or null transposition skips that stage, and setupTransformation must run before transform or
 * getDescription can use the stored state.
 */
package com.lordavel.practicebox;

public class MusicTransformer {
    private int[] mMaterial;
    private MusicEngine.Pattern mPattern;
    private MusicEngine.Pattern mTranspositionPattern;

    public MusicTransformer() {
    }

    private static Figure[] transpose(Figure[] question, MusicEngine.Pattern transposition,
                                      int[] material) {
        // The output is grouped by transposition value: all figures shifted by the first value,
        // then all figures shifted by the second. For example, 2 figures and values {0, 3} give 4
        // figures, and index 3 is figure 1 shifted by 3.
        Figure[] res = new Figure[question.length * transposition.mValues.length];
        for (int i = 0; i < transposition.mValues.length; i++) {
            for (int j = 0; j < question.length; j++) {
                res[question.length*i + j] = MusicEngine.Transposition.apply(question[j], material,
                        transposition.mIsDiatonic, transposition.mValues[i]);
            }
        }
        return res;
    }

    private static Figure[] patternize(Figure[] question, MusicEngine.Pattern pattern,
                                       int[] material) {
        // The output is grouped by figure instead: each input figure is followed directly by its
        // own variants. So figures A and B with values {0, 2} give A+0, A+2, B+0, B+2.
        Figure[] res = new Figure[pattern.mValues.length * question.length];
        for (int i = 0; i < question.length; i++) {
            for (int j = 0; j < pattern.mValues.length; j++) {
                res[pattern.mValues.length*i + j] =
                        MusicEngine.Transposition.apply(question[i], material,
                                pattern.mIsDiatonic, pattern.mValues[j]);
            }
        }
        return res;
    }

    private Figure[] oldTranspose(Figure[] question,
                                  MusicEngine.Transposition transposition,
                                  int[] material) {
        Figure[] res = new Figure[question.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = transposition.apply(question[i], material);
        }
        return res;
    }

    private static Figure[] oldPatternize(Figure[] question, MusicEngine.Pattern pattern,
                                          int[] material) {
        Figure[] res = new Figure[pattern.mValues.length * question.length];
        int index = 0;
        for (int i = 0; i < question.length; i++) {
            Figure[] elementPattern = pattern.apply(question[i], material);
            System.arraycopy(elementPattern, 0, res, index,
                    elementPattern.length);
            index += elementPattern.length;
        }
        return res;
    }

    public void setupTransformation(
            MusicEngine.Pattern transpositionPattern, MusicEngine.Pattern pattern,
            int[] material) {
        mTranspositionPattern = transpositionPattern;
        mPattern = pattern;
        mMaterial = material;
    }

    public Figure[] transform(Figure[] question) {
        // Patterning runs first, so the transposition repeats the already patterned sequence. When
        // neither stage is set, the input array itself is returned.
        Figure []answer = question;
        if (mPattern != null) {
            answer = patternize(answer, mPattern, mMaterial);
        }
        if (mTranspositionPattern != null) {
            answer = transpose(answer, mTranspositionPattern, mMaterial);
        }
        return answer;
    }

    public String getDescription(boolean showNote) {
        String res = "";
        if (mPattern != null) {
            res += mPattern.getDescription(showNote);
        }
        if (mTranspositionPattern != null) {
            // The newline appears only when both descriptions are present.
            if (!res.isEmpty()) {
                res += "\n";
            }
            // The transposition description always gets false, whatever showNote is.
            res += mTranspositionPattern.getDescription(false);
        }
        return res;
    }

    /**
     * If pattern is requested but mPattern is null, the transposition's sound id is still returned
     * when transposition is true.
     */
    public int getDescriptionSoundId(boolean pattern, boolean transposition) {
        // The pattern takes precedence. NO_ID means neither part applies.
        return pattern && mPattern != null ? mPattern.getDescriptionSoundId() :
                transposition && mTranspositionPattern != null ?
                mTranspositionPattern.getDescriptionSoundId() : MusicEngine.Pattern.NO_ID;
    }
}
