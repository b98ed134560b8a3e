/*
 * Robolectric checks of FeedbackUtil's rating flow and of when it prompts on its own. Each test
 * shows the dialogs on a resumed help activity. latest() runs queued main-thread work before
 * reading the newest dialog, and rateWith() walks the rating dialog and its follow-up to return
 * whatever was started. The timing test writes the feedback preferences directly to put
 * maybeShowFeedback in each state: opened_counter, last_opened_date, postponed_time_in_ms and
 * already_feedback_given.
 */
package com.jaldavia.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.jaldavia.app.R;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.splash.SplashHelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The rate dialog and the automatic prompt's timing. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackUtilTest extends WithStubServer {

    /**
     * Set up as a field, so each test gets its own resumed activity to show the dialogs on.
     */
    private final Activity activity = Robolectric.buildActivity(SplashHelpActivity.class).setup().get();

    private AlertDialog latest() {
        ShadowLooper.idleMainLooper();
        // getLatestDialog keeps returning the last dialog shown even after it is dismissed, and
        // the assertSame checks in the timing test rely on that.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * There are two positive clicks: the first confirms the rating, the second confirms the
     * follow-up dialog that starts the store or mail screen. The result is null when nothing was
     * started.
     */
    private Intent rateWith(float stars) {
        FeedbackUtil.showFeedbackDialog(activity);
        AlertDialog dialog = latest();
        ((RatingBar) dialog.findViewById(R.id.feedback_rating)).setRating(stars);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void fourStarsOpenTheStorePageAndFewerTheFeedbackMail() {
        Intent store = rateWith(4);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Four stars give a view intent on the store details address built from this package name.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());

        // Rating again on the same activity still shows the dialog, so one test covers both
        // answers.
        Intent mail = rateWith(3);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body carries the version name and code in this form.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.5.6 (460)"));
        assertTrue(activity.getSharedPreferences("shared_pref_feedback", Context.MODE_PRIVATE)
                .getBoolean("already_feedback_given", false));
    }

    @Test
    public void withoutAMailAppOrAStoreTheAnswerOpensNothingAndTheAppGoesOn() {
        // With this on, a start that no activity resolves fails instead of being recorded, so both
        // answers below return null. The test carrying on shows the failure stays inside
        // FeedbackUtil.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(rateWith(3));
        assertNull(rateWith(4));
        // The answer still counts as given even though nothing opened.
        assertTrue(activity.getSharedPreferences("shared_pref_feedback", Context.MODE_PRIVATE)
                .getBoolean("already_feedback_given", false));
    }

    @Test
    public void noStarsAsksAgainWithoutStoringAnAnswer() {
        FeedbackUtil.showFeedbackDialog(activity);
        AlertDialog first = latest();
        // The rating bar is left at zero before both positive clicks.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog again = latest();
        // The newest dialog holds the rating bar again, so a fresh rating dialog followed the
        // zero-star answer.
        assertTrue(again.findViewById(R.id.feedback_rating) != null);
        assertEquals(false, activity.getSharedPreferences("shared_pref_feedback", Context.MODE_PRIVATE)
                .getBoolean("already_feedback_given", false));
    }

    @Test
    public void thePromptComesOnTheFifthDayOfUseThenRestsThirtyDaysAndNeverAfterAnAnswer() {
        SharedPreferences prefs = activity.getSharedPreferences("shared_pref_feedback", Context.MODE_PRIVATE);
        // Opens on the same day count once.
        FeedbackUtil.maybeShowFeedback(activity);
        FeedbackUtil.maybeShowFeedback(activity);
        // Two calls on a fresh store leave the counter at 2 and show no dialog.
        assertEquals(2, prefs.getInt("opened_counter", 0));
        assertNull(ShadowDialog.getLatestDialog());

        // A stored date in the past makes the next call the first of a new day.
        prefs.edit().putInt("opened_counter", 4).putString("last_opened_date", "2000-01-01").commit();
        FeedbackUtil.maybeShowFeedback(activity);
        assertNull("day four", ShadowDialog.getLatestDialog());
        FeedbackUtil.maybeShowFeedback(activity);
        // The second call of that new day is the one that shows the prompt.
        Dialog shown = latest();
        assertTrue(shown.isShowing());

        shown.dismiss();
        // Postponed 29 days ago: no new dialog appears, so the newest dialog is still the
        // dismissed one.
        prefs.edit().putLong("postponed_time_in_ms", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29)).commit();
        FeedbackUtil.maybeShowFeedback(activity);
        assertSame("rests thirty days", shown, latest());
        // With the postponement moved back to 30 days ago, the next call shows a new dialog.
        prefs.edit().putLong("postponed_time_in_ms", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)).commit();
        FeedbackUtil.maybeShowFeedback(activity);
        Dialog again = latest();
        assertTrue(again != shown && again.isShowing());

        again.dismiss();
        // The postponement is cleared to 0, so only the answer flag keeps the prompt away.
        prefs.edit().putBoolean("already_feedback_given", true).putLong("postponed_time_in_ms", 0).commit();
        FeedbackUtil.maybeShowFeedback(activity);
        assertSame(again, latest());
    }
}
