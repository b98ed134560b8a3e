package com.jaldavia.app.appwidget;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The crash-report host (Firebase Crashlytics delivery) played by the test: the app's reports are
 * kept here instead of being sent. The manifest declares no FirebaseInitProvider/registrars, so
 * the real getInstance() throws under Robolectric.
 */
@Implements(FirebaseCrashlytics.class)
public class CrashReportsHost {
    public static final List<Throwable> recorded = new ArrayList<>();
    private static FirebaseCrashlytics instance;

    @Implementation
    public static FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = ReflectionHelpers.callConstructor(FirebaseCrashlytics.class,
                    ReflectionHelpers.ClassParameter.from(CrashlyticsCore.class, null));
        }
        return instance;
    }

    @Implementation
    public void recordException(Throwable t) {
        recorded.add(t);
    }

    @Implementation
    public void log(String message) {
    }
}
