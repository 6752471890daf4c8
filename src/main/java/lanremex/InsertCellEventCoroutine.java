package lanremex;

import android.util.Log;

import com.priretor.models.CellChangeEvent;
import com.priretor.models.CellSnapshot;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine that writes one cell change row. previousSnapshot may be null, and then the stored
 * previous key is null.
 */
public final class InsertCellEventCoroutine extends y1.i implements F1.p_2 {
    public final CellSnapshot currentSnapshot;
    public final boolean isServing;
    public final long dwellTimeMs;
    public final CellSnapshot previousSnapshot;
    public final LanreMex tracker;
    public final long timestampMs;

    public InsertCellEventCoroutine(LanreMex lanreMex, long timestampMs, CellSnapshot cellSnapshot, CellSnapshot cellSnapshot2, boolean isServing, long dwellTimeMs, w1.e_2 continuation) {
        super(2, continuation);
        this.tracker = lanreMex;
        this.timestampMs = timestampMs;
        this.previousSnapshot = cellSnapshot;
        this.currentSnapshot = cellSnapshot2;
        this.isServing = isServing;
        this.dwellTimeMs = dwellTimeMs;
    }

    @Override // y1.i
    public final w1.e_2 create(Object obj, w1.e_2 continuation) {
        // Every captured value is copied, so a recreated coroutine inserts the same event with the
        // same timestamp.
        long dwellTimeMs = this.dwellTimeMs;
        return new InsertCellEventCoroutine(
                this.tracker, this.timestampMs, this.previousSnapshot, this.currentSnapshot, this.isServing, dwellTimeMs, continuation);
    }

    @Override // F1.p_2
    public final Object invoke(Object obj, Object obj2) {
        return ((InsertCellEventCoroutine) create((CoroutineScope) obj, (w1.e_2) obj2)).invokeSuspend(s1.i.a);
    }

    @Override // y1.i
    public final Object invokeSuspend(Object obj) {
        CellSnapshot snapshot = this.currentSnapshot;
        x1.a_2 coroutineSingletons = x1.a_2.COROUTINE_SUSPENDED;
        app.D_2.l(obj);
        try {
            // All cell fields come from currentSnapshot; only the previous key is read from
            // previousSnapshot.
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
                    this.dwellTimeMs,
                    1,
                    null));
            return s1.i.a;
        } catch (Exception e) {
            Log.w("LanreMex", "Insert cell event failed: " + e.getMessage());
            return s1.i.a;
        }
    }
}
