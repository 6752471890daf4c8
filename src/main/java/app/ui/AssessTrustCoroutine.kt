package app.ui

import com.priretor.utils.TrustTierManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AssessTrustCoroutine(fragment: DetectionFragment) {
    // If the fragment is detached, this returns and no assessment runs.
    val ctx = fragment.context ?: return
    val assessment = TrustTierManager.assess(ctx)
    // TierDisplayCoroutine is a compiled suspend lambda (Java): it is the withContext block itself.
    @Suppress("UNCHECKED_CAST")
    withContext(Dispatchers.Main, TierDisplayCoroutine(fragment, assessment, ctx, null) as suspend CoroutineScope.() -> Any?)
}
