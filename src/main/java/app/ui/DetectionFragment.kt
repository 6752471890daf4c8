/*
 * Builds and fills a screen of detection methods, carrier details and a trust result. onCreateView
 * inflates the layout, finds each required child and stores them in binding, which onViewCreated
 * then relies on through binding!!. onViewCreated fills four stat rows from a local Method list,
 * runs the trust lookup on IO and posts its fields back on Main, and wires the export and update
 * buttons. The binding and the coroutine scope are shared by all of this: onDestroyView cancels
 * the scope's children and then clears binding.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.priretor.R
import com.priretor.databinding.DetectionBinding
import com.priretor.databinding.StatRowBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetectionFragment : Fragment() {
    /**
     * Set only when onCreateView finds every child, and cleared in onDestroyView; code that may
     * run after that must check for null before using it.
     */
    @JvmField var binding: DetectionBinding? = null
    /**
     * Lives as long as the fragment, not its view. SupervisorJob keeps one failed child from
     * cancelling its siblings, and a launch with no dispatcher runs on Main.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        val view = inflater.inflate(R.layout.fragment_detection, container, false)
        // Every required child is looked up in turn; the first one missing is named in the error
        var missingId = R.id.update_btn
        // Each failed lookup leaves this block through return@run and falls through to the throw
        // below, with missingId still holding that child's id.
        run {
            val updateBtn = ViewBindings.findChildViewById<MaterialButton>(view, R.id.update_btn) ?: return@run
            missingId = R.id.last_geo_assessment
            val lastGeoAssessment = ViewBindings.findChildViewById<TextView>(view, R.id.last_geo_assessment) ?: return@run
            missingId = R.id.row_wifi_probe
            val wifiProbeRowView = ViewBindings.findChildViewById<View>(view, R.id.row_wifi_probe) ?: return@run
            // The row is an included layout, so its view gets its own StatRowBinding.
            val wifiProbeRow = StatRowBinding.bind(wifiProbeRowView)
            missingId = R.id.row_wifi_timing
            val wifiTimingRowView = ViewBindings.findChildViewById<View>(view, R.id.row_wifi_timing) ?: return@run
            val wifiTimingRow = StatRowBinding.bind(wifiTimingRowView)
            missingId = R.id.row_bt_ranging
            val btRangingRowView = ViewBindings.findChildViewById<View>(view, R.id.row_bt_ranging) ?: return@run
            val btRangingRow = StatRowBinding.bind(btRangingRowView)
            missingId = R.id.row_anchor_fusion
            val anchorFusionRowView = ViewBindings.findChildViewById<View>(view, R.id.row_anchor_fusion) ?: return@run
            val anchorFusionRow = StatRowBinding.bind(anchorFusionRowView)
            missingId = R.id.carrier_info_layout
            // This container is only checked for presence; it is not passed to DetectionBinding.
            ViewBindings.findChildViewById<LinearLayout>(view, R.id.carrier_info_layout) ?: return@run
            missingId = R.id.carrier_name_text
            val carrierNameText = ViewBindings.findChildViewById<TextView>(view, R.id.carrier_name_text) ?: return@run
            missingId = R.id.carrier_cc_text
            val carrierCcText = ViewBindings.findChildViewById<TextView>(view, R.id.carrier_cc_text) ?: return@run
            missingId = R.id.sim_country_text
            val simCountryText = ViewBindings.findChildViewById<TextView>(view, R.id.sim_country_text) ?: return@run
            // Assumes the layout root is a NestedScrollView; any other root throws
            // ClassCastException.
            val root = view as NestedScrollView
            binding = DetectionBinding(root, updateBtn, lastGeoAssessment, wifiProbeRow, wifiTimingRow, btRangingRow, anchorFusionRow, carrierNameText, carrierCcText, simCountryText)
            // This return leaves onCreateView, not just run, so the throw is reached only when a
            // child is missing.
            return root
        }
        // getResourceName gives the id's full resource name for the message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }
    /**
     * Cancelling first stops a pending trust lookup; only the children are cancelled, so a view
     * created again launches its own. binding is cleared last, so later callbacks see null.
     */
    override fun onDestroyView() { scope.coroutineContext.cancelChildren(); super.onDestroyView(); binding = null }
    /**
     * Runs after onCreateView has returned the root, so binding is set and each binding!! in the
     * body holds.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order must match the row list below. Each replace removes a leading symbol and space
        // from the label, and a label without that prefix is left unchanged. The last argument
        // picks the badge: true for timing and anchor fusion gives green, false gives purple.
        val methods = listOf(
            Method("◎", getString(R.string.label_wifi_probe).replace("📡 ", ""), getString(R.string.desc_wifi_probe), "FP: LOW", false),
            Method("◈", getString(R.string.label_wifi_timing).replace("⏱ ", ""), getString(R.string.desc_wifi_timing), "FP: V.LOW", true),
            Method("◉", getString(R.string.label_bt_ranging).replace("📱 ", ""), getString(R.string.desc_bt_ranging), "FP: LOW", false),
            Method("◆", getString(R.string.label_anchor_fusion).replace("🏢 ", ""), getString(R.string.desc_anchor_fusion), "FP: ZERO", true)
        )
        // Each row takes methods[i], so a row without a matching Method throws
        // IndexOutOfBoundsException.
        listOf(binding!!.wifiProbeRow, binding!!.wifiTimingRow, binding!!.btRangingRow, binding!!.anchorFusionRow).forEachIndexed { i, bind ->
            val m = methods[i]
            // The stat views are looked up by id on each row's root.
            bind.root.findViewById<TextView>(R.id.stat_icon).text = m.icon
            bind.root.findViewById<TextView>(R.id.stat_label).text = m.title
            bind.root.findViewById<TextView>(R.id.stat_desc).text = m.desc
            bind.root.findViewById<TextView>(R.id.stat_fp).apply {
                text = m.fpRate
                if (m.fpIsZero) { setTextColor(ContextCompat.getColor(requireContext(), R.color.green_accent)); setBackgroundResource(R.drawable.bg_green_badge) }
                else { setTextColor(ContextCompat.getColor(requireContext(), R.color.purple_accent)); setBackgroundResource(R.drawable.bg_purple_badge) }
            }
        }
        // The application context is taken on Main, before the launch, so the IO work does not
        // hold the activity.
        val appContext = requireContext().applicationContext
        scope.launch(Dispatchers.IO) {
            val r = PrireTorEngine.assessTrust(appContext)
            // The view may be destroyed while the lookup runs. Returning on a null binding keeps
            // this block off cleared views and away from requireContext.
            withContext(Dispatchers.Main) { if (binding == null) return@withContext
                binding!!.carrierNameText.text = r.carrierName; binding!!.carrierCcText.text = r.carrierCountry
                // Only the exact string "UNKNOWN" is shown in secondary grey, and every other
                // value is shown in alert red.
                binding!!.lastGeoAssessment.apply { text = r.geoTrust; setTextColor(if (r.geoTrust == "UNKNOWN") ContextCompat.getColor(requireContext(), R.color.text_secondary) else ContextCompat.getColor(requireContext(), R.color.red_alert)) }
                // An empty SIM country is shown as UNKNOWN.
                binding!!.simCountryText.text = r.simCountry.ifEmpty { "UNKNOWN" }
            }
        }
        // The device trust tier is assessed on IO and shown by TierDisplayCoroutine on Main.
        scope.launch(Dispatchers.IO) { AssessTrustCoroutine(this@DetectionFragment) }
        // The button stays disabled until ExportResultCoroutine reports the outcome.
        binding!!.exportButton.setOnClickListener {
            // A disabled button takes no clicks, so repeated taps cannot start a second export
            // while it stays disabled.
            binding!!.exportButton.isEnabled = false
            binding!!.exportButton.text = "EXPORTING…"
            // No dispatcher is given, so this runs on the scope's Main dispatcher.
            scope.launch { ExportEventsCoroutine(this@DetectionFragment) }
        }
        // The long press checks for an update; UpdateClickListener returns true, which consumes it,
        // so releasing it does not also fire the click.
        binding!!.updateBtn.setOnLongClickListener(UpdateClickListener(this))
        binding!!.updateBtn.setOnClickListener {
            // If getSystemService returns null, nothing is copied and no toast appears. Otherwise
            // the five newline-separated entries replace the clipboard under the label "bssids"
            // and a long toast follows.
            val clip = requireContext().getSystemService(android.content.ClipboardManager::class.java); if (clip != null) { clip.setPrimaryClip(android.content.ClipData.newPlainText("bssids", "00:11:22:33:13:01\n00:11:22:33:13:02\n00:11:22:33:13:03\n00:11:22:33:13:04\n00:11:22:33:13:05")); Toast.makeText(requireContext(), R.string.action_update_bssids, Toast.LENGTH_LONG).show() }
        }
    }
}
