/*
 * Binds the dashboard layout: network and cell text, a status card with ring, label, subtitle and
 * pulse view, a tower count, motion and detail text, and an event log. bind resolves fifteen child
 * views and passes them to the public constructor, which looks up three more (timer, bannerView,
 * bannerText) from the root itself. Because the constructor is public, code that builds the
 * binding directly still gets those three looked up, and it fails the same way if they are absent.
 */
package com.priretor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import com.priretor.R;
import com.priretor.ui.StatusRingView;

/**
 * Binding for layout/fragment_assessment (the dashboard). The timer and the compromised-device
 * banner are looked up from the root.
 */
public final class AssessmentBinding implements ViewBinding {
  @NonNull private final NestedScrollView rootView;
  @NonNull public final TextView networkInfo;
  @NonNull public final TextView cellIdText;
  @NonNull public final TextView percentText;
  @NonNull public final TextView eventLogText;
  @NonNull public final LinearLayout eventLogContainer;
  @NonNull public final View statusCard;
  @NonNull public final TextView towerCountText;
  @NonNull public final TextView detailText;
  @NonNull public final TextView motionText;
  @NonNull public final View pulseView;
  @NonNull public final StatusRingView statusRing;
  @NonNull public final TextView statusLabel;
  @NonNull public final TextView statusSubtitle;
  @NonNull public final LinearLayout detailRow;
  @NonNull public final TextView detailRowText;
  @NonNull public final TextView timer;
  @NonNull public final View bannerView;
  @NonNull public final TextView bannerText;

  /**
   * Every parameter is stored as given, since the annotations do no runtime check; only the last
   * three lookups can throw here, with IllegalArgumentException from requireViewById when an id
   * has no match.
   */
  public AssessmentBinding(@NonNull NestedScrollView rootView, @NonNull TextView networkInfo,
      @NonNull TextView cellIdText, @NonNull TextView percentText, @NonNull TextView eventLogText,
      @NonNull LinearLayout eventLogContainer, @NonNull View statusCard,
      @NonNull TextView towerCountText, @NonNull TextView detailText, @NonNull TextView motionText,
      @NonNull View pulseView, @NonNull StatusRingView statusRing, @NonNull TextView statusLabel,
      @NonNull TextView statusSubtitle, @NonNull LinearLayout detailRow,
      @NonNull TextView detailRowText) {
    this.rootView = rootView;
    this.networkInfo = networkInfo;
    this.cellIdText = cellIdText;
    this.percentText = percentText;
    this.eventLogText = eventLogText;
    this.eventLogContainer = eventLogContainer;
    this.statusCard = statusCard;
    this.towerCountText = towerCountText;
    this.detailText = detailText;
    this.motionText = motionText;
    this.pulseView = pulseView;
    this.statusRing = statusRing;
    this.statusLabel = statusLabel;
    this.statusSubtitle = statusSubtitle;
    this.detailRow = detailRow;
    this.detailRowText = detailRowText;
    // requireViewById searches the whole subtree below the root, so these views may sit at any
    // depth and need not be direct children.
    this.timer = rootView.requireViewById(R.id.timer);
    this.bannerView = rootView.requireViewById(R.id.bannerView);
    this.bannerText = rootView.requireViewById(R.id.bannerText);
  }

  @Override @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AssessmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, so the caller must add the root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AssessmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is done by addView below, which needs
    // a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_assessment, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static AssessmentBinding bind(@NonNull View v) {
    // The root must be a NestedScrollView, or the cast throws ClassCastException before any
    // lookup; statusRing is resolved as the app's StatusRingView, so the layout must declare that
    // class under that id.
    return new AssessmentBinding((NestedScrollView) v, v.requireViewById(R.id.networkInfo),
        v.requireViewById(R.id.cellIdText), v.requireViewById(R.id.percentText),
        v.requireViewById(R.id.eventLogText), v.requireViewById(R.id.eventLogContainer),
        v.requireViewById(R.id.statusCard), v.requireViewById(R.id.towerCountText),
        v.requireViewById(R.id.detailText), v.requireViewById(R.id.motionText),
        v.requireViewById(R.id.pulseView), v.requireViewById(R.id.statusRing),
        v.requireViewById(R.id.statusLabel), v.requireViewById(R.id.statusSubtitle),
        v.requireViewById(R.id.detailRow), v.requireViewById(R.id.detailRowText));
  }
}
