/*
 * Checks that the manifest's launcher activity is DisclaimerActivity and that, when started with
 * the launcher intent, it shows an accept control and text about a fake base station.
 */
package com.priretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import com.priretor.ui.DisclaimerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

  @Test
  public void launcherFromManifestShowsDisclaimer() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    // Takes the first activity that answers MAIN/LAUNCHER within this package; an empty result
    // would throw IndexOutOfBoundsException here.
    ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
    assertEquals(DisclaimerActivity.class.getName(), launcher.activityInfo.name);

    Activity screen = Robolectric.buildActivity(DisclaimerActivity.class, main).setup().get();
    // Both lookups search the decor view, so they reach everything the activity set as its
    // content.
    View accept = AppLauncher.find(screen.getWindow().getDecorView(), "accept");
    assertNotNull(accept);
    assertNotNull(AppLauncher.findText(screen.getWindow().getDecorView(), "fake base station"));
  }
}
