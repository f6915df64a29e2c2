/*
 * Reuses AppJobsTest's type and submit helpers, so the click is settled before the next screen is
 * read. With no domain extra, the request goes to the domain in the string resource.
 */
package com.dravenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start, left out of the test run: opens the app from its launcher intent under
 * Robolectric, prints the screen, signs in as demo against the server the domain setting names
 * (java stubs/AppServer.java 8080) and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        // Starts at android.R.id.content so only the activity's own layout is printed, not the
        // decor around it.
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    static void print(View view) {
        // Walks depth first in child order, so lines follow the layout's order; EditText and
        // Button are TextViews and print too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            // Only the leaf's own visibility is checked, so a visible view inside a hidden group
            // still prints.
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + " [" + text.getText() + "]"
                    + (text.getHint() == null ? "" : " hint " + text.getHint()));
        }
    }

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dravenix.app");
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        print(main);
        AppJobsTest.type(main, R.id.txtUName, "demo");
        AppJobsTest.type(main, R.id.txtPass, "Demo@123");
        AppJobsTest.submit(main, R.id.btnLogin);
        // Null when sign-in did not succeed, for example when an unreachable server gives an empty
        // answer; main is then printed again with its message.
        Intent next = shadowOf(main).getNextStartedActivity();
        print(next == null ? main : Robolectric.buildActivity(PinActivity.class, next).setup().get());
    }
}
