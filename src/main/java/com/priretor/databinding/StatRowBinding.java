/*
 * Wraps one detection-method row and keeps only its root. No child view is looked up, so anything
 * inside the row must be found from getRoot(). inflate ends in bind, as in the other bindings.
 */
package com.priretor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.priretor.R;

/** Binding for layout/item_stat_row: one detection-method row (stat_icon, stat_label, stat_desc, stat_fp). */
public final class StatRowBinding implements ViewBinding {
  @NonNull private final View rootView;

  private StatRowBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static StatRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StatRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_stat_row, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static StatRowBinding bind(@NonNull View rootView) {
    // This is a runtime guard, since the annotation alone does not stop a null; a null root fails
    // here with a named message instead of later.
    if (rootView == null) throw new NullPointerException("rootView");
    return new StatRowBinding(rootView);
  }
}
