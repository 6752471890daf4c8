/*
 * Gives typed access to the license screen's views: key entry and activation, a payment panel with
 * wallet, amount, QR image and copy button, and payment checking and verification. bind wraps an
 * inflated view, and both inflate overloads end in bind. The constructor resolves all twelve child
 * views itself rather than taking them as arguments.
 */
package com.priretor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.priretor.R;

/** Binding for layout/activity_license: key entry, activation, and the USDT payment panel. */
public final class ActivityLicenseBinding implements ViewBinding {
  @NonNull private final View rootView;
  @NonNull public final EditText licenseKeyInput;
  @NonNull public final Button activateButton;
  @NonNull public final TextView statusText;
  @NonNull public final Button payButton;
  @NonNull public final LinearLayout paymentLayout;
  @NonNull public final TextView walletText;
  @NonNull public final TextView amountText;
  @NonNull public final ImageView qrImageView;
  @NonNull public final Button copyButton;
  @NonNull public final Button checkPaymentButton;
  @NonNull public final TextView paymentStatusText;
  @NonNull public final Button verifyButton;

  /**
   * requireViewById throws IllegalArgumentException when no descendant has the id, so construction
   * either yields a binding with every field set or fails outright.
   */
  private ActivityLicenseBinding(@NonNull View v) {
    rootView = v;
    licenseKeyInput = v.requireViewById(R.id.licenseKeyInput);
    activateButton = v.requireViewById(R.id.activateButton);
    statusText = v.requireViewById(R.id.statusText);
    payButton = v.requireViewById(R.id.payButton);
    paymentLayout = v.requireViewById(R.id.paymentLayout);
    walletText = v.requireViewById(R.id.walletText);
    amountText = v.requireViewById(R.id.amountText);
    qrImageView = v.requireViewById(R.id.qrImageView);
    copyButton = v.requireViewById(R.id.copyButton);
    checkPaymentButton = v.requireViewById(R.id.checkPaymentButton);
    paymentStatusText = v.requireViewById(R.id.paymentStatusText);
    verifyButton = v.requireViewById(R.id.verifyButton);
  }

  @Override @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container until someone
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attach false lets the inflater build layout params from the
    // parent's type; attaching is then done by hand, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_license, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static ActivityLicenseBinding bind(@NonNull View v) {
    // Stores the given view as the root without checking its type; the constructor does all the
    // lookups.
    return new ActivityLicenseBinding(v);
  }
}
