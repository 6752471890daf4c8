package app.ui

import com.priretor.utils.TrustTierManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AssessTrustCoroutine(fragment: DetectionFragment) {
    // If the fragment is detached, this returns and no assessment runs.
    val ctx = fragment.context ?: return
    val assessment = TrustTierManager.assess(ctx)
    withContext(Dispatchers.Main) {
        TierDisplayCoroutine(fragment, assessment, ctx)
    }
}
