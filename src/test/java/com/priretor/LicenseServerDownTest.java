/*
 * Points the licence screen at a loopback port with nothing listening and checks the text that
 * pay, check and verify each show when their connection fails. It waits on LicenseFlowTest.waitFor
 * for each button to come back before reading the text.
 */
package com.priretor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priretor.databinding.ActivityLicenseBinding;
import java.net.ServerSocket;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence screen with its server down (a loopback port nobody listens on; own JVM). */
@RunWith(RobolectricTestRunner.class)
public class LicenseServerDownTest {

  @BeforeClass
  public static void serverDown() throws Exception {
    int port;
    // Binding port 0 picks a free port, and closing the socket frees it again, so connections to
    // it are refused.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    // Both properties are set before the first screen is built and stay set for the rest of this
    // JVM.
    System.setProperty("priretor.server.url", "https://127.0.0.1:" + port);
    System.setProperty("priretor.server.host", "127.0.0.1");
  }

  @Test
  public void downServerGivesUnavailableConnectionAndErrorTexts() throws Exception {
    ActivityLicenseBinding b = LicenseFlowTest.licenseScreen().binding;
    b.payButton.performClick();
    LicenseFlowTest.waitFor(() -> b.payButton.isEnabled());
    assertEquals("Payment system temporarily unavailable", b.statusText.getText().toString());

    b.checkPaymentButton.performClick();
    LicenseFlowTest.waitFor(() -> b.checkPaymentButton.isEnabled());
    assertEquals("Connection error. Try again.", b.paymentStatusText.getText().toString());

    b.verifyButton.performClick();
    LicenseFlowTest.waitFor(() -> b.verifyButton.isEnabled());
    assertTrue(b.statusText.getText().toString().startsWith("Connection error"));
  }
}
