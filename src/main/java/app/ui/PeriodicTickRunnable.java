package app.ui;

import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import app.CoroutineHelpersKt;
import com.priretor.databinding.AssessmentBinding;
import detection.DetectionEngine;

import java.util.Date;

import kotlin.jvm.functions.Function1;

/**
 * One runnable class for two jobs, chosen by id. Each run reposts itself on the fragment handler
 * until the job is done.
 */
public final class PeriodicTickRunnable implements Runnable {
  public final int id;
  public final DetectionFragment2 $this_startPeriodicTicks;

  public PeriodicTickRunnable(DetectionFragment2 detectionFragment2, int n) {
    this.id = n;
    this.$this_startPeriodicTicks = detectionFragment2;
  }

  @Override
  public final void run() {
    switch (this.id) {
      // Any id other than 0 polls every 500 ms until the shared engine exists. It then observes
      // the engine state once and stops reposting.
      default: {
        // Wait until the shared engine exists, then observe its state
        DetectionEngine engine = CoroutineHelpersKt.sharedInstance;
        DetectionFragment2 detectionFragment2 = this.$this_startPeriodicTicks;
        if (engine != null) {
          LifecycleOwner viewLifecycleOwner = detectionFragment2.getViewLifecycleOwner();
          SnapshotCallback callback = new SnapshotCallback(detectionFragment2, 1);
          FunctionObserver observer = new FunctionObserver((Function1) callback);
          engine.state.observe(viewLifecycleOwner, observer);
        } else {
          detectionFragment2.handler.postDelayed(this, 500L);
        }
        return;
      }
      case 0: {
        DetectionFragment2 detectionFragment2 = this.$this_startPeriodicTicks;
        // Counts down once per second. When the count reaches 0 it resets to defaultInterval and
        // stamps the time, so "Next in" never shows 0.
        if (--detectionFragment2.interval <= 0) {
          detectionFragment2.interval = detectionFragment2.defaultInterval;
          detectionFragment2.lastUpdateMillis = System.currentTimeMillis();
        }
        AssessmentBinding assessmentBinding = detectionFragment2._binding;
        TextView textView = assessmentBinding == null ? null : assessmentBinding.timer;
        if (textView != null) {
          textView.setText("Last: " + detectionFragment2.timeFormat.format(new Date(detectionFragment2.lastUpdateMillis)) + " · Next in " + detectionFragment2.interval + "s");
        }
        // The tick is reposted even when no timer view exists.
        detectionFragment2.handler.postDelayed(this, 1000L);
        return;
      }
    }
  }
}
