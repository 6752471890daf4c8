/*
 * Drives two repeating jobs on the dashboard fragment's handler, and the id passed to the
 * constructor picks the job. Id 0 counts the refresh interval down once a second and redraws the
 * timer text. Any other id polls every 500 ms for the shared detection engine. Once the engine
 * exists, that job attaches an observer to the engine's state, tied to the view's lifecycle, and
 * stops reposting.
 */
package app.ui;

import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import app.CoroutineHelpersKt;
import com.priretor.databinding.AssessmentBinding;
import detection.DetectionEngine;

import java.util.Date;

import kotlin.jvm.functions.Function1;

public final class PeriodicTickRunnable implements Runnable {
  public final int id;
  public final DashboardFragment fragment;

  public PeriodicTickRunnable(DashboardFragment dashboardFragment, int n) {
    this.id = n;
    this.fragment = dashboardFragment;
  }

  @Override
  public final void run() {
    switch (this.id) {
      default: {
        // Wait until the shared engine exists, then observe its state
        DetectionEngine engine = CoroutineHelpersKt.sharedInstance;
        DashboardFragment dashboardFragment = this.fragment;
        if (engine != null) {
          LifecycleOwner viewLifecycleOwner = dashboardFragment.getViewLifecycleOwner();
          SnapshotCallback callback = new SnapshotCallback(dashboardFragment, 1);
          FunctionObserver observer = new FunctionObserver((Function1) callback);
          engine.state.observe(viewLifecycleOwner, observer);
        } else {
          // The engine is not ready yet, so this same runnable retries after half a second.
          dashboardFragment.handler.postDelayed(this, 500L);
        }
        return;
      }
      case 0: {
        DashboardFragment dashboardFragment = this.fragment;
        // Example: an interval of 1 drops to 0, so it resets to defaultInterval and
        // lastUpdateMillis is stamped with the current time.
        if (--dashboardFragment.interval <= 0) {
          dashboardFragment.interval = dashboardFragment.defaultInterval;
          dashboardFragment.lastUpdateMillis = System.currentTimeMillis();
        }
        AssessmentBinding assessmentBinding = dashboardFragment._binding;
        TextView textView = assessmentBinding == null ? null : assessmentBinding.timer;
        if (textView != null) {
          textView.setText("Last: " + dashboardFragment.timeFormat.format(new Date(dashboardFragment.lastUpdateMillis)) + " · Next in " + dashboardFragment.interval + "s");
        }
        // Reposting itself keeps the countdown ticking once a second.
        dashboardFragment.handler.postDelayed(this, 1000L);
        return;
      }
    }
  }
}
