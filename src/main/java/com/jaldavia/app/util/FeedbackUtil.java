/*
 * Decides when to ask the user for a star rating and routes the answer. maybeShowFeedback counts
 * the distinct calendar dates on which it runs. From the fifth count on, it shows the rating
 * dialog at most once per 30 days until any rating is given. showFeedbackDialog takes the stars:
 * four or more lead to a store review prompt, and fewer lead to a dialog that opens an email draft
 * with device details. All of this state lives in the "shared_pref_feedback" preferences file.
 */
package com.jaldavia.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.jaldavia.app.JaldaViaApplication;
import com.jaldavia.app.R;
import com.jaldavia.app.analytics.Analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FeedbackUtil {

    // preferences
    private static final String SHARED_PREF_NAME = "shared_pref_feedback";
    private static final String ALREADY_FEEDBACK_GIVEN = "already_feedback_given";
    private static final String LAST_OPENED_DATE = "last_opened_date";
    private static final String OPENED_COUNTER = "opened_counter";
    private static final String POSTPONED_TIME_IN_MILLIS = "postponed_time_in_ms";
    /**
     * Compared with the result of TimeUnit.toDays, so the value counts days: 30 of them.
     */
    private static final long minDaysAgoMillis = 30;

    private static void showFeedbackEmail(final Activity activity) {
        // Region and push id come from the default preferences, not from this class's file; the
        // region's key is a string resource.
        String region = PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.pref_key_region), "");
        String pushId = PreferenceManager.getDefaultSharedPreferences(activity).getString("push_id", null);
        // Null when no network is active, and the body then gets an empty type name.
        NetworkInfo networkInfo = getNetworkInfo(activity);
        // Built once, before the dialog appears, so it records the device state at the moment the
        // low rating was given.
        final String bodyText = String.format(activity.getString(R.string.feedback_body),
                getAppVersion(activity),
                Integer.toString(JaldaViaApplication.APP_VERSION),
                android.os.Build.VERSION.RELEASE,
                android.os.Build.MODEL,
                networkInfo != null ? networkInfo.getTypeName() : "",
                region,
                pushId,
                activity.getString(R.string.feedback_title)
        );

        final AlertDialog.Builder messageBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        messageBuilder.setTitle(R.string.feedback_title);
        messageBuilder.setMessage(R.string.feedback_message);
        // Not cancelable, so OK is the only way out, and OK always tries to open an email app.
        messageBuilder.setCancelable(false);
        messageBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_SENDTO with a bare mailto: URI is answered only by email apps; when there
                // is none, the exception is logged and nothing opens.
                Intent mail = new Intent(Intent.ACTION_SENDTO);
                mail.setData(Uri.parse("mailto:"));
                mail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.rate) + ": " + activity.getString(R.string.app_name) + " - Android");
                mail.putExtra(Intent.EXTRA_TEXT, bodyText);
                try {
                    activity.startActivity(mail);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        messageBuilder.show();
    }

    private static void showRatePrompt(final Activity activity) {
        final AlertDialog.Builder messageBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        messageBuilder.setTitle(R.string.write_a_review_title);
        messageBuilder.setMessage(R.string.write_a_review_message);
        messageBuilder.setCancelable(false);
        messageBuilder.setNegativeButton(android.R.string.cancel, null);
        messageBuilder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String packageName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        messageBuilder.show();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no default network.
        return cm.getActiveNetworkInfo();
    }

    public static String getAppVersion(Activity activity) {
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to an empty string so the email body can still be formatted.
            version = "";
        }
        return version;
    }

    public static void showFeedbackDialog(final Activity activity) {
        Analytics.INSTANCE.trackScreen(activity, "feedback");
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.feedback, null);
        final RatingBar ratingBar = (RatingBar) ButterKnife.findById(view, R.id.feedback_rating);

        final AlertDialog.Builder messageBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        messageBuilder.setView(view);
        messageBuilder.setTitle(String.format(activity.getString(R.string.like_rain_alarm), activity.getString(R.string.app_name)));
        messageBuilder.setMessage(R.string.touch_star_to_rate);
        messageBuilder.setCancelable(false);
        messageBuilder.setNegativeButton(R.string.not_now, null);
        messageBuilder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A zero rating means no star was touched. A second dialog explains this, and its
                // OK opens a fresh rating dialog; nothing is stored.
                if (ratingBar.getRating() == 0) {
                    AlertDialog.Builder messageBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                    messageBuilder.setTitle(R.string.rate);
                    messageBuilder.setCancelable(false);
                    messageBuilder.setMessage(R.string.touch_star_to_rate);
                    messageBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showFeedbackDialog(activity);
                        }
                    });
                    messageBuilder.show();
                } else {
                    // Any nonzero rating counts as given, so maybeShowFeedback never shows the
                    // dialog again, whichever path follows.
                    activity.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(ALREADY_FEEDBACK_GIVEN, true)
                            .apply();
                    // Four or five stars open the store prompt; a lower nonzero rating, such as 3,
                    // opens the email dialog.
                    if (ratingBar.getRating() >= 4) {
                        showRatePrompt(activity);
                    } else {
                        showFeedbackEmail(activity);
                    }
                }
            }
        });
        messageBuilder.show();
    }

    public static void maybeShowFeedback(final Activity activity) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean(ALREADY_FEEDBACK_GIVEN, false)) {
            return;
        }

        // The count starts at 1. Each new calendar date while it is below 5 adds one and returns
        // without showing anything. Example: calls on four different dates raise it 1→2→3→4→5, and
        // the next call, even on the same date, reaches the time check.
        int openedCounter = sharedPreferences.getInt(OPENED_COUNTER, 1);
        if (openedCounter < 5) {
            // Formatted in the default locale and time zone, so several calls on one local date
            // count once.
            String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            String lastOpenedDate = sharedPreferences.getString(LAST_OPENED_DATE, "");
            if (!todayDate.equals(lastOpenedDate)) {
                // increase counter
                sharedPreferences.edit().putString(LAST_OPENED_DATE, todayDate)
                        .putInt(OPENED_COUNTER, openedCounter + 1)
                        .apply();
            }
            return;
        }

        // With no stored time the default 0 makes the gap decades long, so the first check after
        // the count reaches 5 shows the dialog at once.
        long millisAgo = System.currentTimeMillis() - sharedPreferences.getLong(POSTPONED_TIME_IN_MILLIS, 0);
        if (TimeUnit.MILLISECONDS.toDays(millisAgo) >= minDaysAgoMillis) {
            // The time is stored before the dialog is shown, so closing it with "not now" still
            // waits another 30 days.
            sharedPreferences.edit()
                    .putLong(POSTPONED_TIME_IN_MILLIS, System.currentTimeMillis())
                    .apply();
            showFeedbackDialog(activity);
        }
    }

}
