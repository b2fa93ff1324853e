/*
 * Launches the app's launcher activity under Robolectric and prints a text outline of its first
 * screen to standard output. start looks up the launch intent and loads its component class
 * through activityClass. It then drives the activity through setup and walks the window's decor
 * view with print. print shows only visible views. An AdapterView prints as its selected item in
 * brackets. A TextView prints its text, with check-style buttons prefixed by their state. Any
 * other ViewGroup is searched child by child.
 */
package com.tordalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what its first screen shows:
 * mvn test -Dtest=AppStart (not part of the test run: the name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent launch) {
        try {
            // The component class must be on the test classpath; a missing class is rethrown
            // unchecked so the test fails at once.
            return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View v) {
        // A hidden group returns here, so nothing inside it is printed either.
        if (v.getVisibility() != View.VISIBLE) return;
        // AdapterView is itself a ViewGroup, so this branch must come first; its child rows are
        // never walked, only the selection is shown.
        if (v instanceof AdapterView) {
            Object item = ((AdapterView<?>) v).getSelectedItem();
            System.out.println("[" + (item == null ? "" : item) + " v]");
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A ToggleButton already shows its on or off label as text, so only checkboxes, radio
            // buttons and the like get the [x] or [ ] marker.
            String check = t instanceof android.widget.CompoundButton
                    && !(t instanceof android.widget.ToggleButton)
                    ? (((android.widget.CompoundButton) t).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(check + t.getText());
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
