/*
 * Drives the disclaimer and licence screens under Robolectric against the server that Stub starts
 * once for the class. Other tests reuse the static helpers: waitFor pumps the main looper until a
 * condition holds, licenseScreen builds a fully started LicenseActivity, and color resolves a
 * colour resource. Each licence test taps a button through the view binding and waits for that
 * button to be re-enabled, which signals that the background request has finished. It then reads
 * the status text and its colour.
 */
package com.priretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import com.priretor.ui.DisclaimerActivity;
import com.priretor.ui.LicenseActivity;
import com.priretor.databinding.ActivityLicenseBinding;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The disclaimer and licence jobs against the running stand-in server (stubs/StubServer.java). */
@RunWith(RobolectricTestRunner.class)
public class LicenseFlowTest {

  @BeforeClass
  public static void stub() throws Exception {
    // Runs once, before the first test in the class.
    Stub.start();
  }

  /**
   * Polls up to 300 times, 50 ms apart (about 15 seconds), idling the main looper each round so
   * that results posted from background work reach the views.
   */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // One last idle after the loop, then the test fails with "timed out" if the condition still
    // does not hold.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("timed out", done.getAsBoolean());
  }

  static LicenseActivity licenseScreen() {
    // setup() runs create, start and resume, so the binding is filled in when this returns.
    return Robolectric.buildActivity(LicenseActivity.class).setup().get();
  }

  static int color(int id) {
    // Resolved through the application, for comparison with getCurrentTextColor.
    return RuntimeEnvironment.getApplication().getColor(id);
  }

  @Test
  public void acceptStoresDisclaimerAndRefusedLicenceOpensLicenceScreen() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    DisclaimerActivity first = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
    // The accept tap must store the flag, launch LicenseActivity and finish the disclaimer.
    AppLauncher.find(first.getWindow().getDecorView(), "accept").performClick();
    assertTrue(app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("disclaimer_accepted", false));
    assertEquals(LicenseActivity.class, AppLauncher.next(app).getClass());
    assertTrue(first.isFinishing());

    // Once accepted, a later start goes straight to the check.
    Robolectric.buildActivity(DisclaimerActivity.class).setup();
    assertEquals(LicenseActivity.class, AppLauncher.next(app).getClass());
  }

  @Test
  public void blankKeyAsksForOneAndSendsNothing() {
    ActivityLicenseBinding b = licenseScreen().binding;
    // Whitespace alone counts as blank: the message appears at once, and the button never leaves
    // its enabled state.
    b.licenseKeyInput.setText("   ");
    b.activateButton.performClick();
    assertEquals("Please enter a license key", b.statusText.getText().toString());
    assertTrue(b.activateButton.isEnabled());
  }

  @Test
  public void refusedKeyShowsReasonInErrorColourAndRestoresButton() throws Exception {
    ActivityLicenseBinding b = licenseScreen().binding;
    // A key padded with spaces still reaches the server, which refuses it.
    b.licenseKeyInput.setText("  abcd-1234 ");
    b.activateButton.performClick();
    // The label switches to VERIFYING… immediately, and the button stays disabled until the reply
    // arrives.
    assertEquals("VERIFYING…", b.activateButton.getText().toString());
    waitFor(() -> b.activateButton.isEnabled());
    assertEquals("Invalid license key", b.statusText.getText().toString());
    // The refusal is shown in threat_critical, and the label then returns to ACTIVATE LICENSE.
    assertEquals(color(R.color.threat_critical), b.statusText.getCurrentTextColor());
    assertEquals("ACTIVATE LICENSE", b.activateButton.getText().toString());
  }

  @Test
  public void paymentPanelCopyAndCheck() throws Exception {
    LicenseActivity activity = licenseScreen();
    ActivityLicenseBinding b = activity.binding;
    b.payButton.performClick();
    // Pay loads the payment details in the background; the button comes back once the panel is
    // filled.
    waitFor(() -> b.payButton.isEnabled());
    assertEquals(View.VISIBLE, b.paymentLayout.getVisibility());
    String wallet = b.walletText.getText().toString();
    assertTrue(wallet, wallet.matches("T[1-9A-HJ-NP-Za-km-z]{33}"));
    assertTrue(b.amountText.getText().toString().matches("Amount: \\d+\\.\\d+ USDT"));
    // A QR drawable must be set once the panel is shown.
    assertTrue(b.qrImageView.getDrawable() != null);

    // Copy: the address goes to the clipboard and the label resets after 2 s.
    b.copyButton.performClick();
    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(wallet, cm.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("✓ COPIED", b.copyButton.getText().toString());
    // 2,100 ms of looper time runs just past the 2 s delay, so the label reset has fired.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals("COPY ADDRESS", b.copyButton.getText().toString());

    // Check: the stand-in answers "waiting" with its message, shown in blue.
    b.checkPaymentButton.performClick();
    // The waiting message must quote the wallet address and use holo_blue_dark.
    waitFor(() -> b.checkPaymentButton.isEnabled());
    assertTrue(b.paymentStatusText.getText().toString().contains(wallet));
    assertEquals(color(android.R.color.holo_blue_dark), b.paymentStatusText.getCurrentTextColor());

    // A second tap on pay hides the panel.
    b.payButton.performClick();
    assertEquals(View.GONE, b.paymentLayout.getVisibility());
  }

  @Test
  public void verifyPaymentPendingShowsNoPaymentYetAndReenablesButton() throws Exception {
    ActivityLicenseBinding b = licenseScreen().binding;
    // The verify button disables on tap and is re-enabled once the check answers.
    b.verifyButton.performClick();
    assertTrue(!b.verifyButton.isEnabled());
    waitFor(() -> b.verifyButton.isEnabled());
    assertTrue(b.statusText.getText().toString().startsWith("No payment detected yet"));
  }
}
