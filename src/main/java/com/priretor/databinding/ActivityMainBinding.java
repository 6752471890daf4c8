/*
 * Binds the main screen: a LinearLayout root holding the container where screens are shown and
 * four navigation buttons for dashboard, methods, events and map. bind looks up each child first
 * and passes them to the private constructor, which only stores them.
 */
package com.priretor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.priretor.R;

/** Binding for layout/activity_main: the screen container and the bottom row of screen buttons. */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull private final LinearLayout rootView;
  @NonNull public final FrameLayout fragmentContainer;
  @NonNull public final Button navDashboard;
  @NonNull public final Button navMethods;
  @NonNull public final Button navEvents;
  @NonNull public final Button navMap;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout fragmentContainer,
      @NonNull Button navDashboard, @NonNull Button navMethods, @NonNull Button navEvents,
      @NonNull Button navMap) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.navDashboard = navDashboard;
    this.navMethods = navMethods;
    this.navEvents = navEvents;
    this.navMap = navMap;
  }

  @Override @NonNull
  public LinearLayout getRoot() {
    // Returns the root typed as LinearLayout, narrowing the View return type that ViewBinding
    // declares.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params during inflation, and addView attaches the root only when
    // asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View v) {
    // The cast throws ClassCastException if the root is not a LinearLayout, and each
    // requireViewById throws IllegalArgumentException for an absent id; Java evaluates these
    // arguments left to right, so the cast is checked first and the lookups run in order before
    // the constructor.
    return new ActivityMainBinding((LinearLayout) v, v.requireViewById(R.id.fragment_container),
        v.requireViewById(R.id.nav_dashboard), v.requireViewById(R.id.nav_methods),
        v.requireViewById(R.id.nav_events), v.requireViewById(R.id.nav_map));
  }
}
