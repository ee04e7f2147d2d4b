/*
 * Shows a list of cards: either every stage, or the levels of one stage when the launching intent
 * carries a stage id that resolves to a known stage. Each card is wrapped by a Cache subclass. The
 * subclass looks up its views once in init and refreshes them in update. create runs init and then
 * update, and onResume runs update again on every cache so that unlock state, overrides and best
 * scores follow changes made on other screens. A level card lets the player page through the
 * level's setting overrides, stores the chosen one as the active override, and shows the best
 * score for that variant. A stage card reopens this activity with that stage written into the
 * intent.
 */
package com.lordavel.practicebox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectStageActv extends AppCompatActivity {
    /**
     * onCreate replaces Undefined with Level when the intent names a known stage, and with Stage
     * otherwise.
     */
    private enum ListMode
    {
        Undefined,
        Level,
        Stage
    }

    /**
     * onCreate's setup methods add one inflated card per stage or level to this layout, in list
     * order.
     */
    LinearLayout mListLayout;
    /**
     * Set only by setupLevelUI, so it stays null in stage mode; LevelCache.init checks for null
     * before comparing the stage id.
     */
    private StageSettings mStage;

    /**
     * Card for one level. Override position 0 is the default settings, and position i > 0 is
     * mOrderedOverrides.get(i - 1), so the pager and the dots have one page more than there are
     * overrides.
     */
    public static class LevelCache extends Cache
    {
        private static final int NEXT_OVERRIDE = 1;
        private static final int PREVIOUS_OVERRIDE = -1;

        private GameSettings mSettings;
        /**
         * Null when the level has no overrides; update then hides the pager and the dots.
         */
        private Map<String, GameSettingsOverrides> mLevelOverrides;
        private List<String> mOrderedOverrides;
        /**
         * Pager position of the selected override, where 0 means the default settings.
         */
        private int mCurrentOverrideIndex = 0;
        /**
         * Null while the default settings are selected; otherwise it is the key into
         * mLevelOverrides.
         */
        private String mOverrideId;
        /**
         * Built lazily the first time update finds overrides, so levels without overrides never
         * get a pager adapter.
         */
        private PagerAdapter mOverridePageAdapter;

        //region Construction
        protected LevelCache(View root, SelectStageActv actv, GameSettings settings)
        {
            super(root, actv);
            mSettings = settings;
        }

        /**
         * init has to run before update, because update uses the view fields that init looks up.
         */
        public static LevelCache create(final View root, final SelectStageActv actv, GameSettings settings)
        {
            LevelCache res = new LevelCache(root, actv, settings);
            res.init();
            res.update();
            return res;
        }

        @Override
        protected void init()
        {
            // super.init has to run first, because it assigns playButton and the other view fields
            // that the listeners below use.
            super.init();
            mSettings.loadLite();

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLevel(false);
                }
            });

            practiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The practice start is passed to showTutorial as a callback instead of
                    // running directly, so the practice tutorial gets its turn before the practice
                    // copy is launched.
                    GameConfiguration.getInstance().showTutorial(GameConfiguration.TUTORIAL_PRACTICE, practiceButton.getContext(), new Runnable() {
                        @Override
                        public void run() {
                            startLevel(true);
                        }
                    });
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Passes the selected override id, which is null for the default, so the
                    // adjust screen opens on the variant now shown.
                    mActivity.showEditDialog(mSettings, mOverrideId);
                }
            });

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showHelpDialog(mSettings);
                }
            });

            // Without a description the help dialog would have no instructions, so the help button
            // is hidden.
            if( mSettings.mDescription.isEmpty() )
                helpButton.setVisibility(View.INVISIBLE);

            String autoDescriptionText = getAutoDescription(mSettings);
            if( !autoDescriptionText.isEmpty() ) {
                autoDescription.setVisibility(View.VISIBLE);
                autoDescription.setText(autoDescriptionText);
            }

            // Levels of stage "1" show their description inline on the card, with "___" turned
            // into line breaks as in Cache.init, and hide the help and edit buttons.
            if( (mActivity.mStage != null && mActivity.mStage.mId.equals("1")) )
            {
                helpButton.setVisibility(View.INVISIBLE);
                editButton.setVisibility(View.INVISIBLE);
                levelDescription.setText(mSettings.mDescription.replace("___", "\n"));
                levelDescription.setVisibility(View.VISIBLE);
            }
        }

        /**
         * For example, a Sing level with mShowFirstNote set gets "Know the notes". Types other
         * than Sing and Recognize get "", which leaves the hint hidden by Cache.init.
         */
        private String getAutoDescription(GameSettings settings) {
            if( settings.getType() == GameSettings.Type.Sing )
            {
                return settings.mShowFirstNote ? "Know the notes" : "Know how it sounds";
            } else if( settings.getType() == GameSettings.Type.Recognize )
            {
                return "... and repeat";
            }else
            {
                return "";
            }
        }

        private void initializePager() {

            mOverridePageAdapter = new PagerAdapter() {
                @Override
                public int getCount() {
                    // One extra page for the default settings; two overrides give three pages.
                    // Before update loads the list, the count is 0.
                    return mOrderedOverrides != null ? mOrderedOverrides.size() + 1 : 0;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // Each page object is its own TextView, as returned by instantiateItem.
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    TextView textView = new TextView(mRoot.getContext());
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    textView.setLayoutParams(lp);
                    textView.setGravity(Gravity.CENTER);

                    // Page 0 gets empty text, so the "Default" hint is shown instead.
                    textView.setText(getOverrideText(position));
                    textView.setHint("Default");
                    textView.setHintTextColor(Color.LTGRAY);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);
                    // The Integer tag lets update find an existing page with findViewWithTag and
                    // refresh its text.
                    textView.setTag(Integer.valueOf(position));
                    container.addView(textView);
                    return textView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }
            };

            mOverridesPager.setAdapter(mOverridePageAdapter);

            mOverridesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Swipes and dot taps both go through changeOverrideIndex, so the selection,
                    // the stored setting and the score display stay in step.
                    changeOverrideIndex(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            pageDots.setDotTouchListener(new PageDotView.IntListener() {
                @Override
                public void run(int value) {
                    changeOverrideIndex(value);
                }
            });
        }

        private String getOverrideText(int position) {
            // Position 0 is the default page with no text. Position p describes the override whose
            // id is at p - 1 in the ordered list, relative to the base settings.
            return position == 0 ?
                    "" :
                    mLevelOverrides.get(mOrderedOverrides.get(position - 1)).getDescription(mSettings);
        }
        //endregion

        private void overrideHasChanged()
        {
            // Moves the dots and the pager to mCurrentOverrideIndex, then shows the best score
            // stored under the override's derived id, or under the plain level id when no override
            // is selected.
            pageDots.setActiveDot(mCurrentOverrideIndex);
            mOverridesPager.setCurrentItem(mCurrentOverrideIndex);

            GameSettingsOverrides override = mLevelOverrides != null && mOverrideId != null ?
                    mLevelOverrides.get(mOverrideId) :
                    null;

            GameScoring.Lite bestScore = GameConfiguration.getInstance().getBestScore(
                    override != null ?
                            override.buildOverriddenId(mSettings) :
                            mSettings.mId);
            int numStars = 0;
            if( bestScore != null )
                numStars = bestScore.getNbOfStars();
            // The stars stay hidden at zero stars even when a score exists; for example, "3/10"
            // with 0 stars shows only the text.
            boolean isSuccess = numStars > 0;
            levelBestScore.setText(bestScore != null ?
                    String.format("%d/%d", bestScore.mCorrectGuesses, bestScore.mTotalGuesses) :
                    "");
            levelBestStars.setNumStars(numStars);
            levelBestStars.setRating(numStars);
            levelBestStars.setVisibility(!isSuccess ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void update()
        {
            super.update();

            // The overrides are reloaded on every update because the adjust screen can change them
            // while this activity is paused.
            mLevelOverrides = GameSettingsOverrides.getOverrides(mSettings.mId);
            mOrderedOverrides = GameSettingsOverrides.getOrderedOverrides(mSettings.mId);

            // Refreshes the page count for a changed override list before the pager is shown
            // again.
            if( mOverridePageAdapter != null )
                mOverridePageAdapter.notifyDataSetChanged();
            mOverridesPager.setVisibility(mLevelOverrides != null ? View.VISIBLE : View.GONE);
            pageDots.setVisibility(mLevelOverrides == null ? View.GONE : View.VISIBLE);

            if( mLevelOverrides != null )
            {
                if( mOverridePageAdapter == null )
                    initializePager();

                mOverrideId = GameConfiguration.getInstance()
                        .getActiveOverride(mSettings.mId);
                // The +1 turns a list index into a pager position; the second override, at index
                // 1, becomes page 2.
                mCurrentOverrideIndex = Misc.findStringIndex(mOrderedOverrides, mOverrideId ) + 1;
                pageDots.setDotsNb(mOrderedOverrides.size() + 1);

                mOverridesPager.resetHeight();

                // We need to update the text of the overrides
                for (int position = 1; position < mOrderedOverrides.size() + 1; position++) {
                    // With the default getItemPosition, notifyDataSetChanged does not rebuild
                    // pages that already exist, so their text is reset here. Pages that are not
                    // instantiated return null and get fresh text when they are created.
                    TextView txt = (TextView)mOverridesPager.findViewWithTag(position);
                    if( txt != null )
                        txt.setText(getOverrideText(position));
                }
            }

            // Runs even without overrides, so the best score of the plain level is still shown.
            overrideHasChanged();
        }

        public void startLevel(boolean isPractice)
        {
            // A locked level ignores both buttons. Practice launches the copy returned by
            // getPracticeCopy instead of the level's own settings.
            if( isUnlocked() ) {
                GameSettings settings = isPractice ?
                        mSettings.getPracticeCopy() :
                        mSettings;
                mRoot.getContext().startActivity(
                        GameActv.getGameIntent(mRoot.getContext(), settings));
            }
        }


        private void changeOverrideIndex(int newIndex)
        {
            // Tapping the page that is already selected changes nothing and does not store the
            // override again.
            if( newIndex == mCurrentOverrideIndex )
                return;

            if( newIndex == 0 )
                mOverrideId = null;
            else
                mOverrideId = mOrderedOverrides.get(newIndex - 1);

            // setCurrentItem can fire onPageSelected and re-enter this method. The nested call
            // finds the pager already on newIndex and skips this step, which ends the chain.
            if( mOverridesPager.getCurrentItem() != newIndex )
                mOverridesPager.setCurrentItem(newIndex);
            // Storing the choice lets update re-select the same override after the activity
            // resumes.
            GameConfiguration.getInstance().setActiveOverride(mRoot.getContext(), mSettings.mId, mOverrideId);
            mCurrentOverrideIndex = newIndex;

            overrideHasChanged();
        }

        //region Cache implementation
        @Override
        protected boolean isUnlocked() {
            return GameConfiguration.getInstance().isUnlocked(mSettings);
        }

        @Override
        protected String id() {
            return "Level " + mSettings.levelNumber();
        }

        @Override
        protected String title() {
            return mSettings.mTitle;
        }

        @Override
        protected String description() {
            // An empty description keeps the description view hidden in Cache.init; only stage "1"
            // levels show it, through LevelCache.init.
            return "";
        }
        //endregion
    }


    /**
     * Card for one stage. It hides the level controls and makes the whole card open the stage.
     */
    public static class StageCache extends Cache
    {
        private StageSettings mSettings;

        //region Construction
        public static StageCache create(View root, SelectStageActv actv, StageSettings settings)
        {
            StageCache res = new StageCache(root, actv, settings);
            res.init();
            res.update();

            return res;
        }

        protected StageCache(View root, SelectStageActv actv, StageSettings settings)
        {
            super(root, actv);
            mSettings = settings;
        }

        @Override
        protected void init()
        {
            super.init();

            levelBestScore.setVisibility(View.INVISIBLE);
            levelBestStars.setVisibility(View.INVISIBLE);

            playButton.setVisibility(View.GONE);
            practiceButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            helpButton.setVisibility(View.GONE);

            // The click handler checks isUnlocked itself and does not rely on the clickable state
            // set in update.
            cardViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( isUnlocked() )
                        openStage();
                }
            });
        }
        //endregion

        public void openStage()
        {
            // The intent carries the stage id, which onCreate reads to switch into level mode for
            // that stage.
            if( isUnlocked() )
                mRoot.getContext().startActivity(
                    SelectStageActv.getStageIntent(mSettings, mRoot.getContext()));

        }


        @Override
        public void update()
        {
            super.update();

            // Clickability is recomputed on each update, so a stage unlocked on another screen
            // becomes tappable after onResume.
            cardViewLayout.setClickable(isUnlocked());
        }

        @Override
        protected boolean isUnlocked() {
            return GameConfiguration.getInstance().isUnlocked(mSettings);
        }

        @Override
        protected String id() {
            return "Stage " + mSettings.mId;
        }

        @Override
        protected String title() {
            return mSettings.mTitle;
        }

        @Override
        protected String description() {
            return mSettings.mDescription;
        }
    }

    /**
     * Base card. init reads the id, title and description hooks once, while update reads
     * isUnlocked each time. With the stub hooks a plain Cache is locked and blank.
     */
    public static class Cache
    {
        public View mRoot;
        /**
         * Used by subclasses to reach the activity's dialogs and its current stage.
         */
        public SelectStageActv mActivity;

        protected TextView levelDescription;
        protected TextView levelBestScore;
        protected RatingBar levelBestStars;
        protected FloatingActionButton playButton;
        protected FloatingActionButton practiceButton;
        protected CardView cardViewLayout;

        protected WrappingViewPager mOverridesPager;
        protected PageDotView pageDots;
        protected ImageButton editButton;
        protected ImageButton helpButton;
        protected TextView autoDescription;

        //region Construction
        protected Cache(View root, SelectStageActv activity)
        {
            mRoot = root;
            mActivity = activity;
        }

        protected void init()
        {
            TextView levelId = (TextView) mRoot.findViewById(R.id.levelId);
            TextView levelTitle = (TextView) mRoot.findViewById(R.id.levelTitle);
            levelDescription = (TextView) mRoot.findViewById(R.id.levelDescription);
            levelBestScore = (TextView) mRoot.findViewById(R.id.levelBestScore);
            levelBestStars = (RatingBar) mRoot.findViewById(R.id.levelBestStars);
            // The progress drawable is both tinted and colour-filtered with the accent colour, so
            // the filled stars use that colour.
            Drawable ratingBarDrawable = levelBestStars.getProgressDrawable();
            int starsColor = ContextCompat.getColor(mRoot.getContext(), R.color.colorAccent);
            DrawableCompat.setTint(ratingBarDrawable, starsColor);
            ratingBarDrawable.setColorFilter(starsColor, PorterDuff.Mode.SRC_IN);

            levelId.setText(id());
            levelTitle.setText(title());

            // "___" in a description stands for a line break.
            levelDescription.setText(description().replace("___", "\n"));

            levelDescription.setVisibility(description().isEmpty() ? View.GONE : View.VISIBLE);

            playButton = (FloatingActionButton) mRoot.findViewById(R.id.levelPlayButton);
            practiceButton = (FloatingActionButton) mRoot.findViewById(R.id.levelPracticeButton);
            mOverridesPager = (WrappingViewPager) mRoot.findViewById(R.id.overridesPager);
            // The pager, the dots and the auto description start hidden, and only LevelCache
            // reveals them.
            mOverridesPager.setVisibility(View.GONE);
            pageDots = (PageDotView) mRoot.findViewById(R.id.pageDots);
            pageDots.setVisibility(View.GONE);
            editButton = (ImageButton) mRoot.findViewById(R.id.editButton);
            helpButton = (ImageButton) mRoot.findViewById(R.id.helpButton);
            autoDescription = (TextView) mRoot.findViewById(R.id.autoDescription);
            autoDescription.setVisibility(View.GONE);

            cardViewLayout = (CardView) mRoot.findViewById(R.id.levelCardLayout);
        }
        //endregion

        public void update()
        {
            // Disables the card while it is locked; subclasses call this before adding their own
            // state.
            cardViewLayout.setEnabled(isUnlocked());
        }

        //region Stubs
        protected boolean isUnlocked() { return false; }
        protected String id() { return ""; }
        protected String title() { return ""; }
        protected String description() { return ""; }
        //endregion
    }

    private ListMode mListMode = ListMode.Undefined;
    /**
     * One cache per card, in the same order as the cards in mListLayout; onResume refreshes them
     * all.
     */
    private List<Cache> mCacheList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_stage_actv);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        setupUI();

        // A missing id, or one that getStage does not resolve, leads to stage mode.
        String stageId = getIntent().getStringExtra(StageSettingsIntent.EXTRA_ID);
        StageSettings stage = stageId != null ?
                GameConfiguration.getInstance().getStage(stageId) :
                null;

        mListMode = stage == null ? ListMode.Stage : ListMode.Level;

        if( mListMode == ListMode.Stage )
        {
            setupStageUI();
            toolbar.setTitle("Stages");
        }else
        {
            setupLevelUI(stage);
            toolbar.setTitle("Levels");
            // stage is non-null here, because level mode is chosen only when the lookup succeeded.
            toolbar.setSubtitle(String.format("%s", stage.mTitle));
        }


        // The tutorial shown depends on the mode, and neither callback does anything after it.
        if( mListMode == ListMode.Stage )
            GameConfiguration.getInstance().showTutorial(GameConfiguration.TUTORIAL_WELCOME, this, new Runnable() {
                @Override
                public void run() {
                    // Do nothing
                }
            });
        else
            GameConfiguration.getInstance().showTutorial(GameConfiguration.TUTORIAL_LEVEL_UI, this, new Runnable() {
                @Override
                public void run() {
                    // Do nothing
                }
            });
    }

    //region UI
    private void setupUI() {
        mListLayout = (LinearLayout) findViewById(R.id.stageListLayout);

        NoteBallsView.setupBackground(this);
    }

    private void setupLevelUI(StageSettings stage)
    {
        mStage = stage;
        // A null level list leaves the screen without cards rather than failing.
        List<GameSettings> levelList = GameConfiguration.getInstance().getLevels(mStage.mId);
        if( levelList != null )
        {
            LayoutInflater inflater = getLayoutInflater();
            for (GameSettings level : levelList)
            {
                // With a null parent the root's XML layout params are not applied, and addView
                // gives the card default LinearLayout params.
                View v = inflater.inflate(R.layout.layout_level_description, null);
                LevelCache c = LevelCache.create(v, this, level);
                mListLayout.addView(v);
                mCacheList.add(c);
            }
        }
    }

    private void setupStageUI()
    {
        List<StageSettings> stageList = GameConfiguration.getInstance().getStages();
        if( stageList != null )
        {
            LayoutInflater inflater = getLayoutInflater();
            for (StageSettings stage : stageList)
            {
                View v = inflater.inflate(R.layout.layout_level_description, null);
                StageCache c = StageCache.create(v, this, stage);
                mListLayout.addView(v);
                mCacheList.add(c);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if( id == android.R.id.home )
        {
            // Home finishes this activity, which returns to whatever screen launched it.
            finish();
        }else if (id == R.id.action_settings)
        {
            startActivity(SettingsActv.getIntent(this));
        }else if( id == R.id.action_about )
        {
            startActivity(AboutActv.getIntent(this));
        }else if( id == R.id.action_help )
        {
            startActivity(HelpActv.getIntent(this));
        }else
        {
            // Ids not handled here go to the superclass, and its result is returned.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    //endregion

    @Override
    protected void onResume()
    {
        super.onResume();

        // Returning from the game, adjust or stage screens can change unlocks, scores and
        // overrides, so every card is refreshed.
        for(Cache c : mCacheList)
            c.update();
    }

    //region Intents and Navigation
    public static Intent getStageIntent(StageSettings settings, Context c)
    {
        Intent intent = new Intent(c, SelectStageActv.class);
        // Writes the stage into the intent under the key that onCreate reads back as
        // StageSettingsIntent.EXTRA_ID.
        StageSettingsIntent.writeSettingsToIntent(settings, intent);

        return intent;
    }

    //endregion

    protected void showEditDialog(GameSettings baseSettings, String overrideId)
    {
        Intent intent = AdjustActv.getIntent(baseSettings, overrideId, this);
        startActivity(intent);
    }

    protected void showHelpDialog(GameSettings baseSettings)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Combines the description, with "___" turned into line breaks, and a verb chosen by
        // getPlayVerb.
        String msg = String.format("%s\n\nNot clear ? Play the level and click on 'Hear answer' to understand what you must %s !",
                baseSettings.mDescription.replace("___", "\n"),
                getPlayVerb(baseSettings));
        builder.setMessage(msg)
                .setPositiveButton("Ok", null)
                .setCancelable(true)
                .setTitle("Level instructions");

        AlertDialog d = builder.create();
        d.show();
    }

    private String getPlayVerb(GameSettings settings) {
        // A Sing level that hides the first note asks the player to "sing"; every other level asks
        // them to "play".
        return settings.getType() == GameSettings.Type.Sing &&
                !settings.mShowFirstNote?
                "sing":
                "play";
    }
}
