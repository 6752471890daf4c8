/*
 * Coroutine body that writes one cell change record through the tracker's cellEventDao().insert.
 * It captures the event time, the previous and current snapshots, whether the current cell is
 * serving, and a dwell time; create copies all six into a fresh instance for a new continuation. A
 * failing insert is logged as a warning and the coroutine still completes with Unit.
 */
package lanremex;

import android.util.Log;

import com.priretor.models.CellChangeEvent;
import com.priretor.models.CellSnapshot;

import kotlinx.coroutines.CoroutineScope;

public final class InsertCellEventCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final CellSnapshot currentSnapshot;
    public final boolean isServing;
    public final long dwellTimeMs;
    public final CellSnapshot previousSnapshot;
    public final LanreMex tracker;
    public final long timestampMs;

    public InsertCellEventCoroutine(LanreMex lanreMex, long timestampMs, CellSnapshot previousSnapshot, CellSnapshot currentSnapshot, boolean isServing, long dwellTimeMs, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
        this.timestampMs = timestampMs;
        this.previousSnapshot = previousSnapshot;
        this.currentSnapshot = currentSnapshot;
        this.isServing = isServing;
        this.dwellTimeMs = dwellTimeMs;
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new InsertCellEventCoroutine(
                this.tracker, this.timestampMs, this.previousSnapshot, this.currentSnapshot, this.isServing, this.dwellTimeMs, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((InsertCellEventCoroutine) create((CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.SuspendLambda
    public final Object invokeSuspend(Object result) {
        // currentSnapshot must be non-null: its key() is read unconditionally, so a null would
        // throw inside the try and be logged as a failed insert.
        CellSnapshot snapshot = this.currentSnapshot;
        kotlin.ResultKt.throwOnFailure(result);
        try {
            // The first argument is always 0L; the previous key is null when no previous snapshot
            // was given, and type, MCC, MNC, cell id, area code, PCI, RSRP and RSRQ all come from
            // the current snapshot, followed by the serving flag and dwell time.
            this.tracker.database.cellEventDao().insert(new CellChangeEvent(0L,
                    this.timestampMs,
                    this.previousSnapshot != null ? this.previousSnapshot.key() : null,
                    snapshot.key(),
                    snapshot.getType(),
                    snapshot.getMcc(),
                    snapshot.getMnc(),
                    snapshot.getCellId(),
                    snapshot.getAreaCode(),
                    snapshot.getPci(),
                    snapshot.getRsrp(),
                    snapshot.getRsrq(),
                    this.isServing,
                    this.dwellTimeMs));
            return kotlin.Unit.INSTANCE;
        } catch (Exception e) {
            Log.w("LanreMex", "Insert cell event failed: " + e.getMessage());
            return kotlin.Unit.INSTANCE;
        }
    }
}
