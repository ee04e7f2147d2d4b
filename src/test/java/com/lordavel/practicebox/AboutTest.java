/*
 * Robolectric tests of the About screen's two links: each test opens the screen through its own
 * getIntent, clicks a text view, and checks the intent the activity recorded as started. The first
 * test expects the feedback link to wrap a mailto SENDTO intent in a chooser, and the rate link to
 * open the store app's details URI for this package. The second test makes only the store's web
 * page resolvable and expects the rate link to end on that page instead.
 */
package com.lordavel.practicebox;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The About screen's links (job 10).
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /** Job 10: feedback opens a mail chooser to the feedback address, rate opens the store page. */
    @Test
    public void linksOpenMailChooserAndStore() {
        AboutActv a = open();
        a.findViewById(R.id.feedbackText).performClick();
        // getNextStartedActivity takes the next recorded intent, so each click's intent is read
        // right after that click.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real mail intent as its EXTRA_INTENT extra, so the address and
        // subject are checked there.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(GameConfiguration.EMAIL, mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        a.findViewById(R.id.rateAppText).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + a.getPackageName(), store.getData().toString());
    }

    /** Job 10, fallback: with no store app, rate opens the store's web page. */
    @Test
    public void rateFallsBackToWebStore() {
        AboutActv a = open();
        String web = "https://play.google.com/store/apps/details?id=" + a.getPackageName();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checking on, starting an intent that nothing resolves fails, so the market
        // URI cannot open and only the registered web URL can.
        shadowOf(Device.app()).checkActivities(true);

        a.findViewById(R.id.rateAppText).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(web, store.getData().toString());
    }

    private static AboutActv open() {
        // setup() takes the activity through create, start and resume, so its views exist and take
        // clicks.
        return Robolectric.buildActivity(AboutActv.class, AboutActv.getIntent(Device.app())).setup().get();
    }
}
