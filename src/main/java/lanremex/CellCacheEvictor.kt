package lanremex

import android.util.Log
import java.util.Collections

// ── Cache eviction ─────────────────────────────────────────────

suspend fun LanreMex.evictServedCellsCache() {
    try {
      scanCount = database.knownCellDao().count()
      // servedCells is capped at maxServedCells entries; the excess keys are removed in the map's key
      // enumeration order.
      if (servedCells.size > maxServedCells) {
        val excess = servedCells.size - maxServedCells
        val keysToRemove = Collections.list(servedCells.keys()).take(excess)
        keysToRemove.forEach { servedCells.remove(it) }
        Log.d("LanreMex", "Cache eviction: removed $excess entries, cache size: ${servedCells.size}")
      }
    } catch (e: Exception) {
      // Eviction failures are ignored
    }
  }
