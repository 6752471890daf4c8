/*
 * Drives the app in Robolectric as a scripted session. start resolves the launcher activity of the
 * app's own package, builds it and prints its visible text. Then, up to three times, it clicks a
 * shown button whose text contains "accept" and uses next to wait for the activity that click
 * started. find and findText walk the view tree depth first. print idles the main looper before
 * dump writes each shown non-empty TextView, with buttons in brackets.
 */
package com.priretor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: starts the manifest's launcher activity in Robolectric, prints what the
 * screen shows, presses Accept on it and prints each screen that follows. Run by start.sh
 * (not part of the test suite: surefire only runs *Test classes).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

  @Test
  public void start() throws Exception {
    Stub.start();
    android.app.Application app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
    // The first resolved activity is taken; if the package declares no launcher activity, get(0)
    // throws.
    String name = found.get(0).activityInfo.name;
    // setup() runs create, start, post-create, resume and visible, so the screen is laid out
    // before it is read.
    Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
    print(screen);
    for (int step = 0; step < 3 && screen != null; step++) {
      // find lower-cases the button text but not the word, so the word must be passed in lower
      // case.
      View accept = find(screen.getWindow().getDecorView(), "accept");
      if (accept == null) break;
      System.out.println("> pressing \"" + ((TextView) accept).getText() + "\"");
      accept.performClick();
      // A null from next ends the loop because the click started no activity within the wait.
      screen = next(app);
      if (screen != null) print(screen);
    }
  }

  /** Waits for the activity the last action started (background work included) and starts it. */
  static Activity next(android.app.Application app) throws InterruptedException {
    // Up to 200 rounds of 50 ms, about 10 seconds, before giving up with null.
    for (int i = 0; i < 200; i++) {
      // Idling runs the work posted to the main looper, including results that background threads
      // posted back, before the check for a started activity.
      shadowOf(Looper.getMainLooper()).idle();
      Intent started = shadowOf(app).getNextStartedActivity();
      if (started != null) {
        try {
          return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      }
      // A real sleep gives background threads time to run, because idling only drains the main
      // looper.
      Thread.sleep(50);
    }
    return null;
  }

  static View find(View v, String word) {
    if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().toLowerCase().contains(word)) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View hit = find(((ViewGroup) v).getChildAt(i), word);
        if (hit != null) return hit;
      }
    }
    return null;
  }

  /** The first shown TextView whose text contains [part]. */
  static TextView findText(View v, String part) {
    if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        TextView hit = findText(((ViewGroup) v).getChildAt(i), part);
        if (hit != null) return hit;
      }
    }
    return null;
  }

  static void print(Activity a) {
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("=== " + a.getClass().getSimpleName() + " ===");
    dump(a.getWindow().getDecorView());
  }

  static void dump(View v) {
    // Returning here skips the whole subtree, since isShown is also false for the children of a
    // hidden view.
    if (!v.isShown()) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      System.out.println((v instanceof Button ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()));
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
    }
  }
}
