/*
 * Binds the detection-methods screen: an update button, last geo assessment, four stat rows, the
 * carrier name, carrier country and SIM country texts, and a trust headline, description, checks,
 * export button and export status. bind resolves the button, texts and rows and hands them to the
 * constructor, which finds the remaining five views from the root itself. Each stat row is wrapped
 * in its own StatRowBinding, which keeps only the row's root.
 */
package com.priretor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.button.MaterialButton;
import com.priretor.R;

/**
 * Binding for layout/fragment_detection (detection methods, carrier panel, trust tier, evidence
 * export). The trust and export views are looked up from the root.
 */
public final class DetectionBinding implements ViewBinding {
  @NonNull private final NestedScrollView rootView;
  @NonNull public final MaterialButton updateBtn;
  @NonNull public final TextView lastGeoAssessment;
  /**
   * These four rows are nested bindings, so the views inside a row are reached through its
   * getRoot() rather than through fields here.
   */
  @NonNull public final StatRowBinding wifiProbeRow;
  @NonNull public final StatRowBinding wifiTimingRow;
  @NonNull public final StatRowBinding btRangingRow;
  @NonNull public final StatRowBinding anchorFusionRow;
  @NonNull public final TextView carrierNameText;
  @NonNull public final TextView carrierCcText;
  @NonNull public final TextView simCountryText;
  @NonNull public final TextView headline;
  @NonNull public final TextView description;
  @NonNull public final TextView checks;
  @NonNull public final MaterialButton exportButton;
  @NonNull public final TextView exportStatus;

  /**
   * Stores its nine view arguments unchanged, then looks up the last five; a missing one throws
   * IllegalArgumentException from requireViewById.
   */
  public DetectionBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton updateBtn,
      @NonNull TextView lastGeoAssessment, @NonNull StatRowBinding wifiProbeRow,
      @NonNull StatRowBinding wifiTimingRow, @NonNull StatRowBinding btRangingRow,
      @NonNull StatRowBinding anchorFusionRow, @NonNull TextView carrierNameText,
      @NonNull TextView carrierCcText, @NonNull TextView simCountryText) {
    this.rootView = rootView;
    this.updateBtn = updateBtn;
    this.lastGeoAssessment = lastGeoAssessment;
    this.wifiProbeRow = wifiProbeRow;
    this.wifiTimingRow = wifiTimingRow;
    this.btRangingRow = btRangingRow;
    this.anchorFusionRow = anchorFusionRow;
    this.carrierNameText = carrierNameText;
    this.carrierCcText = carrierCcText;
    this.simCountryText = simCountryText;
    this.headline = rootView.requireViewById(R.id.headline);
    this.description = rootView.requireViewById(R.id.description);
    this.checks = rootView.requireViewById(R.id.checks);
    this.exportButton = rootView.requireViewById(R.id.exportButton);
    this.exportStatus = rootView.requireViewById(R.id.exportStatus);
  }

  @Override @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DetectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root keeps no layout params from a container until it is added
    // elsewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DetectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens after inflation through addView, which needs parent to be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_detection, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static DetectionBinding bind(@NonNull View v) {
    // The ids here use snake_case while the five constructor lookups use camelCase; each must
    // match the layout exactly. Each row id points at the row's own root, which
    // StatRowBinding.bind wraps without further lookups.
    return new DetectionBinding((NestedScrollView) v, v.requireViewById(R.id.update_btn),
        v.requireViewById(R.id.last_geo_assessment),
        StatRowBinding.bind(v.requireViewById(R.id.row_wifi_probe)),
        StatRowBinding.bind(v.requireViewById(R.id.row_wifi_timing)),
        StatRowBinding.bind(v.requireViewById(R.id.row_bt_ranging)),
        StatRowBinding.bind(v.requireViewById(R.id.row_anchor_fusion)),
        v.requireViewById(R.id.carrier_name_text), v.requireViewById(R.id.carrier_cc_text),
        v.requireViewById(R.id.sim_country_text));
  }
}
