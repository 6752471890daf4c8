package com.priretor.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.ui.LicenseClickListener
import app.ui.verifyPayment
import com.priretor.databinding.ActivityLicenseBinding
import kotlinx.coroutines.launch

/** Licence screen: key activation and the USDT payment panel, wired to LicenseClickListener 0..3. */
class LicenseActivity : AppCompatActivity() {
    lateinit var binding: ActivityLicenseBinding

    /** The deposit address handed out by payment init; copy and check read it. */
    var licenseKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLicenseBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.activateButton.setOnClickListener(LicenseClickListener(this, 0))
        binding.payButton.setOnClickListener(LicenseClickListener(this, 1))
        binding.copyButton.setOnClickListener(LicenseClickListener(this, 2))
        binding.checkPaymentButton.setOnClickListener(LicenseClickListener(this, 3))
        binding.verifyButton.setOnClickListener {
            binding.verifyButton.isEnabled = false
            lifecycleScope.launch { verifyPayment() }
        }
    }
}
