/*
 * Fetches the emoji font's description through FontsContractCompat and turns a non-OK status or an
 * empty font list into a RuntimeException, so callers see one failure path. callback is a listener
 * slot guarded by lock, and finish clears it under that lock.
 */
package emoji

import android.content.Context
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat

/** emoji2's font-request metadata loader (emoji2 is not served): fetches the emoji font's info. */
class FontRequestMetadataLoader(val context: Context, private val request: FontRequest) {
    val lock = Any()
    var callback: Callback? = null

    interface Callback {
        fun onLoaded(repo: MetadataRepo)
        fun onFailed(throwable: Throwable)
    }

    fun fetch(): FontsContractCompat.FontInfo {
        val result = FontsContractCompat.fetchFonts(context, null, request)
        if (result.statusCode != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw RuntimeException("fetchFonts failed (${result.statusCode})")
        }
        return result.fonts.firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")
    }

    fun finish() {
        synchronized(lock) { callback = null }
    }
}
