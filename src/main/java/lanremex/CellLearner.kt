/*
 * Records a batch of cell snapshots, marks each stored one as served, then schedules eviction.
 */
package lanremex

import android.annotation.SuppressLint
import android.util.Log
import com.priretor.models.CellSnapshot
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
fun LanreMex.learnCells(cells: List<CellSnapshot>) {
    for (cell in cells) {
      try {
        // If this throws, the put below is skipped, so a failed cell is never marked served.
        learnCell(cell)
        servedCells.put(cell.key(), true)
      } catch (e: Exception) {
        Log.w("LanreMex", "learnCell failed for ${cell.key()}: ${e.message}")
      }
    }
    scope.launch { evictServedCellsCache() }
    Log.d("LanreMex", "Learned ${cells.size} cells, total known: $scanCount")
  }
