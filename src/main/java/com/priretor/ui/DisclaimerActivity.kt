package com.priretor.ui

import android.content.Context
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.ui.ClickHandler
import app.ui.acceptTerms
import com.priretor.R
import kotlinx.coroutines.launch

/** Launcher: shows the disclaimer; Accept stores it and runs the licence check (acceptTerms). */
class DisclaimerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Once accepted, later starts go straight to the licence check.
        if (prefs.getBoolean("disclaimer_accepted", false)) {
            lifecycleScope.launch { acceptTerms(this@DisclaimerActivity) }
            return
        }
        setContentView(R.layout.activity_disclaimer)
        findViewById<Button>(R.id.acceptButton).setOnClickListener(ClickHandler(0, prefs, this))
    }
}
